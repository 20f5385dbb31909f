/*
 * Wraps one day's attendance JSON and exposes check-in and check-out state, times, and the action
 * an employee can take now. parse returns null unless the data matches the expected date.
 */
package id.fenrorel.app

import org.json.JSONObject
import java.time.LocalDate

/** Attendance context for a single day; parse yields null when the data does not fit. */
data class TaskAttendance(
    val raw: JSONObject, val employee: Long, val date: LocalDate, val dayType: String,
) {
    val overnight get() = raw.opt("overnight") == true
    fun state(out: Boolean) = raw.optJSONObject(if (out) "check_out" else "check_in")
    /**
     * Blank or literal "null" text yields null.
     */
    fun time(out: Boolean) = raw.optString(if (out) "end" else "start").ifBlank { null }?.takeUnless { it == "null" }

    /**
     * Returns check_in or check_out only on a work day, for that same positive employee, when
     * action_now names it.
     */
    fun action(out: Boolean, ownEmployee: Long): String? {
        val expected = if (out) "check_out" else "check_in"
        return if (dayType == "work" && employee == ownEmployee && ownEmployee > 0 &&
            raw.optString("action_now") == expected
        ) expected else null
    }

    companion object {
        /**
         * A missing field, bad date, date mismatch or unreadable employee id becomes null.
         */
        fun parse(raw: JSONObject?, expectedDate: LocalDate): TaskAttendance? = runCatching {
            require(raw != null)
            val date = LocalDate.parse(raw.getString("date"))
            require(date == expectedDate)
            TaskAttendance(
                raw, NotificationContract.id(raw.opt("employee_id")) ?: error("employee"),
                date, raw.getString("day_type")
            )
        }.getOrNull()
    }
}
