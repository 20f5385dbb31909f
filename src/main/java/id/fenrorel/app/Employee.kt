package id.fenrorel.app

import org.json.JSONException
import org.json.JSONObject

/**
 * A staff member as returned by the API.
 */
data class Employee(
    /** Identifier of the employee row. */
    val id: Long,
    /** Display name. */
    val name: String,
    /** Employee number. */
    val number: String,
    /** Department label. */
    val department: String,
    /** Position label. */
    val position: String,
    /** The JSON object this employee was parsed from. */
    val raw: JSONObject,
) {
    companion object {
        /** Parses an employee row and requires it to belong to [company]. */
        @Throws(JSONException::class)
        fun parse(j: JSONObject, company: Long): Employee {
            // All fields are read before the company check, so a row missing department or
            // position fails with JSONException first.
            val employee = Employee(
                Wire.long(j, "id", 1L),
                Wire.text(j, "name"),
                Wire.text(j, "employee_no"),
                j.getString("department"),
                j.getString("position"),
                j,
            )
            // A mismatched org_id throws IllegalArgumentException rather than JSONException, so
            // callers catching only JSONException will not catch it.
            require(Wire.long(j, "org_id", 1L) == company)
            return employee
        }
    }
}
