/*
 * Maps one employee JSON object to a RosterPerson, reading department directly with getString, so
 * a missing department key throws JSONException.
 */
package id.fenrorel.app

import org.json.JSONObject

data class RosterPerson(
    val id: Long,
    val name: String,
    val number: String,
    val department: String,
) {
    companion object {
        fun parse(j: JSONObject) = RosterPerson(
            Wire.long(j, "id", 1), Wire.text(j, "name"),
            Wire.text(j, "employee_no"), j.getString("department"),
        )
    }
}
