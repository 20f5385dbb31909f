/*
 * Builds request paths for the attendance assignment endpoint and validates its responses, reading
 * all dates in the Asia/Jakarta zone. parse turns the JSON into an AssignmentState, and any
 * malformed or unexpected field throws an IllegalArgumentException from require or a
 * JSONException. mutation checks a chosen location against that state before producing an
 * AssignmentMutation.
 */
package id.fenrorel.app

import java.time.Clock
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

internal object AssignmentContract {
    const val PATH = "/api/v1/attendance/assignment"
    val ZONE: ZoneId = ZoneId.of("Asia/Jakarta")
    fun validDate(value: String): LocalDate {
        // The pattern rejects forms without zero-padded parts before parsing, and LocalDate.parse
        // still rejects impossible days.
        require(Regex("\\d{4}-\\d{2}-\\d{2}").matches(value))
        return LocalDate.parse(value)
    }
    fun dates(clock: Clock = Clock.system(ZONE)): List<String> {
        val today = LocalDate.now(clock.withZone(ZONE))
        // Returns today plus the next six days, seven ISO strings in all. Today is taken in
        // Jakarta even when the given clock carries another zone.
        return (0L..6L).map { today.plusDays(it).toString() }
    }
    fun readPath(date: String): String {
        validDate(date)
        return "$PATH?date=$date"
    }
    fun parse(json: JSONObject, expectedDate: String): AssignmentState {
        // Only an explicit false fails, so a missing "ok" passes.
        require(json.opt("ok") != false)
        val date = json.getString("date").also { validDate(it); require(it == expectedDate) }
        val selected = json.optJSONObject("selected")?.let {
            val id = it.getLong("location_id"); require(id > 0)
            AssignmentSelection(id, it.getString("name"), it.getString("source"))
        }
        val optionsJson = json.getJSONArray("options")
        val options = (0 until optionsJson.length()).map { index ->
            val item = optionsJson.getJSONObject(index)
            val optionId = item.getLong("id"); require(optionId > 0)
            val name = item.getString("name").also { require(it.isNotBlank()) }
            AssignmentOption(optionId, name, if (item.isNull("address")) "" else item.optString("address"))
        }
        // Duplicate option ids are rejected.
        require(options.map(AssignmentOption::id).distinct().size == options.size)
        // can_change is true only for a literal boolean true. A blank locked_reason becomes null.
        return AssignmentState(date, selected, options,
            json.opt("can_change") == true,
            if (json.isNull("locked_reason")) null else json.optString("locked_reason").takeIf { it.isNotBlank() })
    }
    fun mutation(state: AssignmentState, locationId: Long, dates: List<String>): AssignmentMutation {
        // The state's date must be one of the offered dates.
        require(state.date in dates && state.allows(locationId))
        return AssignmentMutation(state.date, locationId)
    }
}
