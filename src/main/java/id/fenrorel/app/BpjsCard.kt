/*
 * Builds a card model from JSON and rejects, through require or the JSON getters, any field
 * outside the accepted shape. It also formats the number and NIK for display. fill separately
 * builds a one-entry JSON object keyed by card type.
 */
package id.fenrorel.app

import java.time.LocalDate
import org.json.JSONObject

class BpjsCard(
    val type: String, val title: String, val numberLabel: String, val number: String?, val expectedDigits: Int,
    val name: String, val birthDate: LocalDate?, val maskedNik: String, val company: String, val editable: Boolean,
) {
    /**
     * Groups digits in fours, so 0001234567890 shows as 0001 2345 6789 0; a null number shows the
     * placeholder text.
     */
    val displayedNumber get() = number?.chunked(4)?.joinToString(" ") ?: "Belum diisi"

    companion object {
        fun parse(j: JSONObject): BpjsCard {
            require(j.has("number")) { "Missing card number state" }
            val type = j.getString("type")
            require(type in setOf("kesehatan", "ketenagakerjaan"))
            require(j.get("verified") == false) { "Unsupported verification state" }
            val editable = j.get("editable")
            require(editable is Boolean)
            val number = if (j.isNull("number")) null else j.getString("number").also { require(it.matches(Regex("[0-9]{1,20}"))) }
            // Only empty cards may be editable; a card that already has a number must arrive with
            // editable false.
            require(!editable || number == null) { "Filled cards cannot be edited" }
            val expected = j.getInt("expected_digits")
            // The expected length is fixed per type: 13 digits for kesehatan, 11 for
            // ketenagakerjaan.
            require(expected == if (type == "kesehatan") 13 else 11)
            val birth = if (j.isNull("birth_date")) null else LocalDate.parse(j.getString("birth_date"))
            return BpjsCard(
                type, j.getString("title"), j.getString("number_label"), number, expected,
                j.getString("name"), birth, maskNik(if (j.isNull("ktp_no")) null else j.getString("ktp_no")),
                j.getString("company"), editable,
            )
        }
        /**
         * Only exactly 16 digits are masked, e.g. 3201234567890123 becomes 320123••••••0123; null
         * or any other input yields the placeholder.
         */
        fun maskNik(value: String?) = if (value?.matches(Regex("[0-9]{16}")) == true) value.take(6) + "••••••" + value.takeLast(4) else "Belum tersedia"
        fun fill(type: String, number: String) = JSONObject().apply {
            require(type in setOf("kesehatan", "ketenagakerjaan"))
            // Accepts any 8 to 20 digits, independent of the card's expected digit count.
            require(number.matches(Regex("[0-9]{8,20}"))) { "Nomor harus terdiri dari 8–20 digit angka." }
            put(type, number)
        }
    }
}
