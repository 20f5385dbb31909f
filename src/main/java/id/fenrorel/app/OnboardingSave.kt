/*
 * Builds the onboarding payload from the form and hands it to the activity. Checks use require, so
 * bad input throws IllegalArgumentException and nothing is saved.
 */
package id.fenrorel.app

import android.widget.EditText
import org.json.JSONObject

class OnboardingSave(
    private val fields: LinkedHashMap<String, EditText>,
    private val birth: EditText,
    private val genders: List<String>,
    private val gender: NativeForm.Selection,
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        val payload = JSONObject()
        // Each field is trimmed, and blank fields are left out, so the payload holds only the keys
        // that were filled.
        fields.forEach { (key, field) ->
            val value = field.text.toString().trim()
            if (value.isNotBlank()) payload.put(key, value)
        }
        birth.text.toString().takeIf { it.isNotBlank() }?.let { raw ->
            payload.put("birth_date", Wire.day(raw))
        }
        // An index outside the genders list, such as a negative one, adds no gender.
        genders.getOrNull(gender.index)?.let { payload.put("gender", it) }
        // getValue throws if the map lacks "ktp_no". A filled value must be exactly 16 digits, so
        // 15 digits fails.
        fields.getValue("ktp_no").text.toString().trim().takeIf { it.isNotBlank() }?.let {
            require(it.matches(Regex("[0-9]{16}"))) { "NIK harus 16 digit." }
        }
        fields.getValue("bank_account").text.toString().trim().takeIf { it.isNotBlank() }?.let {
            require(it.matches(Regex("[0-9]{5,}"))) { "Nomor rekening harus berisi minimal 5 angka." }
        }
        // This check runs after the payload is built, so an entirely blank form fails here.
        require(payload.length() > 0) { "Isi data diri sebelum menyimpan." }
        ui.activity.saveOnboarding(payload)
    }
}
