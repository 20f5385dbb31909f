/*
 * Builds a create-or-update request for an employee from the form fields and passes it to
 * screens.mutate with a review summary. After that it returns to the people screen. A null e means
 * a new employee; otherwise e's id is sent so the server updates that record.
 */
package id.fenrorel.app

import android.widget.EditText
import org.json.JSONObject

internal class PersonSave(
    private val name: EditText,
    private val gender: NativeForm.Selection,
    private val status: NativeForm.Selection,
    private val joined: EditText,
    private val no: EditText,
    private val email: EditText,
    private val phone: EditText,
    private val dept: EditText,
    private val position: EditText,
    private val e: Employee?,
    private val screens: WorkforceScreens,
) : () -> Unit {
    override fun invoke() {
        // A Selection index below 0 means nothing was chosen; both choices and a non-blank name
        // are required before any request is built.
        require(name.text.isNotBlank() && gender.index >= 0 && status.index >= 0) { "Nama, jenis kelamin dan status wajib dipilih." }
        val body = JSONObject().put("name", name.text.toString().trim())
            .put("join_date", Wire.day(joined.text.toString()))
            .put("gender", listOf("L", "P")[gender.index])
            .put("status", listOf("active", "inactive")[status.index])
        listOf(
            "employee_no" to no,
            "email" to email,
            "phone" to phone,
            "department" to dept,
            "position" to position,
        ).forEach { (k, v) -> body.put(k, v.text.toString().trim()) }; if (e != null) body.put("id", e.id)
        screens.mutate(
            "/api/v1/people/save",
            body,
            "${if (e == null) "Tambah" else "Ubah"} ${body.getString("name")}\nDepartemen: ${body.getString("department")}\nMulai: ${body.getString("join_date")}",
            PeopleReturn(screens),
        )
    }

}
