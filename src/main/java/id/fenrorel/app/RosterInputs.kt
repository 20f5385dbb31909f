/*
 * Builds a roster request from JSON by parsing the day strings as ISO dates, then mapping the
 * employee rows and the shift rows, with each shift also given the company id.
 */
package id.fenrorel.app

import java.time.LocalDate

import org.json.JSONObject

data class RosterInputs(
    val employees: List<RosterPerson>,
    val shifts: List<Shift>,
    val days: List<LocalDate>,
) {
    companion object {
        fun parse(j: JSONObject, company: Long): RosterInputs {
            val dates = j.getJSONArray("days").let { a ->
                (0 until a.length()).map { LocalDate.parse(a.getString(it)) }
            }
            // Throws IllegalArgumentException for an empty day list or for any repeated day,
            // before any employee or shift row is parsed.
            require(dates.isNotEmpty() && dates.distinct().size == dates.size)
            return RosterInputs(
                Wire.rows(j, "employees").map(RosterPerson::parse),
                Wire.rows(j, "shifts").map { Shift.parse(it, company) },
                dates,
            )
        }
    }
}
