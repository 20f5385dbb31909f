/*
 * Turns the server's attendance-status JSON into an immutable session snapshot and builds note
 * lines for history rows. parse checks that the payload agrees with itself before building
 * anything. An open session must have a positive in_event_id, can_check_out set to true, an ISO
 * work_date and next equal to "out". Any mismatch throws IllegalArgumentException instead of
 * returning a partial object.
 */
package id.fenrorel.app

import java.time.LocalDate
import org.json.JSONObject

data class AttendanceSession(
    val next: String?,
    val workDate: String?,
    val enteredAt: String?,
    val canStartNew: Boolean,
    val crossDate: Boolean,
    val forgotten: List<String>,
    val locationId: Long?,
    val flex: AttendanceFlex? = null,
) {
    companion object {
        fun parse(j: JSONObject): AttendanceSession {
            // "ok" must be the Boolean true, so a string "true" fails; "next" must be present,
            // though it may be JSON null.
            require(j.opt("ok") == true && j.has("next"))
            val session = j.optJSONObject("session")
            // An absent or null "session" is allowed, but any non-object value fails.
            require(j.isNull("session") || session != null)
            val next = if (j.isNull("next")) null else j.getString("next")
            require(next == null || next in setOf("in", "out"))
            if (session != null) {
                require(session.getLong("in_event_id") > 0 && session.opt("can_check_out") == true)
                // The parsed date is discarded; this only makes a malformed work_date throw.
                LocalDate.parse(session.getString("work_date"))
                require(next == "out") { "Status sesi dan tombol tidak konsisten" }
            }
            return AttendanceSession(
                next = next,
                workDate = session?.getString("work_date"),
                enteredAt = session?.let {
                    AttendanceZone.sessionText(it, "in_at_local", it.getString("in_at"))
                },
                canStartNew = session?.optBoolean("can_start_new") == true,
                crossDate = session?.optBoolean("cross_date") == true,
                forgotten = records(j, "forgot_sessions").map { it.getString("work_date") },
                locationId = j.optJSONObject("assignment")?.optLong("location_id")?.takeIf { it > 0 },
                flex = AttendanceFlex.parse(j),
            )
        }

        fun historyNotes(j: JSONObject): List<String> = buildList {
            // Only the first matching branch adds a note, so auto_checkout counts only when origin
            // is neither of the two checked values.
            when {
                j.optString("origin") == "sistem_lama" -> add("ditutup sistem (otomatis lama)")
                j.optString("origin") == "koreksi" -> add("Dikoreksi manual")
                j.optBoolean("auto_checkout") -> add("ditutup sistem (otomatis lama)")
            }
            if (j.optString("session_mark") == "lupa_checkout") add("Belum absen pulang · Lupa absen pulang")
            if (j.optBoolean("cross_date")) {
                val enter = AttendanceZone.sessionText(j, "in_at_local", null) ?: label(j, "in_at")
                val leave = AttendanceZone.sessionText(j, "out_at_local", null, "out_tz_label") ?: label(j, "out_at")
                add("Lintas tanggal: $enter → $leave")
            }
            j.optJSONObject("correction")?.let { c ->
                add("Koreksi: ${label(c, "by_name")} · ${label(c, "at")}\nAlasan: ${label(c, "reason")}")
            }
        }
    }
}
