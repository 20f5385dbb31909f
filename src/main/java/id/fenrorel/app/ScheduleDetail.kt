/*
 * Turns a schedule-detail JSON reply into an immutable summary and derives display text from it.
 * `parse` checks the reply's shape with `require`, which throws IllegalArgumentException, while
 * missing keys throw JSONException. Before building the object, it rewrites the shift's
 * "overnight" value in place, and `hours` later reads that value.
 */
package id.fenrorel.app

import java.time.Instant
import java.time.ZoneId
import org.json.JSONException
import org.json.JSONObject

data class ScheduleDetail(
    val policy: AttendancePolicy,
    val schedule: JSONObject?,
    val nextAction: String?,
    val hasCheckin: Boolean,
    val hasCheckout: Boolean,
    val pendingSwaps: Int,
    val serverTime: Instant,
) {
    /**
     * A null schedule gives the no-schedule text. The kinds "off" and "leave" get fixed text, and
     * any other kind uses its "name" with a fallback.
     */
    val title: String
        get() = schedule?.let { shift ->
            when (shift.getString("kind")) {
                "off" -> "Hari libur"
                "leave" -> "Cuti"
                else -> label(shift, "name", fallback = "Shift kerja")
            }
        } ?: "Belum ada jadwal"

    val hours: String
        get() = schedule?.let { shift ->
            val range = listOfNotNull(
                BusinessRecords.optional(shift, "start_time"),
                BusinessRecords.optional(shift, "end_time"),
            ).joinToString(" – ")
            // With start 08:00 and end 17:00, `range` is "08:00 – 17:00". If only an end time
            // exists, `range` is just that time and has no zone suffix.
            range + zoneSuffix(shift) + if (shift.optBoolean("overnight")) " • selesai hari berikutnya" else ""
        }.orEmpty()

    private fun zoneSuffix(shift: JSONObject): String {
        if (BusinessRecords.optional(shift, "start_time") == null) return ""
        // A zone from the shift wins over the policy's work zone; if neither exists, no suffix is
        // added.
        val zone = AttendanceZone.label(shift)
            ?: policy.workZone?.label
            ?: return ""
        return " $zone"
    }

    companion object {
        @Throws(JSONException::class)
        fun parse(j: JSONObject, timezone: ZoneId, now: Long): ScheduleDetail {
            require(j.has("schedule"))
            val shift = j.optJSONObject("schedule")
            // The key must be present. It may hold null or an object, and any other value is
            // rejected.
            require(j.isNull("schedule") || shift != null)
            if (shift != null) {
                require(shift.getString("kind") in setOf("shift", "off", "leave"))
                // This writes into the caller's JSONObject, so `j` also sees the normalised flag.
                shift.put("overnight", Wire.flag(shift.get("overnight")))
            }
            val attendance = j.getJSONObject("attendance")
            require(attendance.has("next_action") && attendance.has("in") && attendance.has("out"))
            val next = if (attendance.isNull("next_action")) null else attendance.getString("next_action")
            require(next == null || next in setOf("in", "out"))
            require(attendance.isNull("in") || attendance.optJSONObject("in") != null)
            require(attendance.isNull("out") || attendance.optJSONObject("out") != null)
            return ScheduleDetail(
                policy = AttendancePolicy.fromDetail(j, timezone, now),
                schedule = shift,
                nextAction = next,
                hasCheckin = !attendance.isNull("in"),
                hasCheckout = !attendance.isNull("out"),
                pendingSwaps = j.getJSONArray("swaps").length(),
                serverTime = Instant.parse(j.getString("server_time")),
            )
        }
    }
}
