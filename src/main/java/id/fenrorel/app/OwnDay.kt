/*
 * Holds one day's schedule and attendance, built from JSON by parse, which checks the object's
 * shape before filling the schedule fields and the check-in and check-out flags, leaving every
 * other field at its default. The state property then picks a display label from those fields.
 */
package id.fenrorel.app

import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject

data class OwnDay(
    val date: LocalDate,
    val kind: String?,
    val shift: String?,
    val start: String?,
    val end: String?,
    val checkin: Boolean,
    val checkout: Boolean,
    val eventIn: AttendanceEvent? = null,
    val eventOut: AttendanceEvent? = null,
    val serverStatus: String? = null,
    val serverLabel: String? = null,
    val lateMinutes: Int? = null,
    val overnight: Boolean = false,
    val tolerance: Long? = null,
    val durationSeconds: Long? = null,
    val corrected: Boolean = false,
    val correctionCount: Int = 0,
    val pastAbsentCutoff: Boolean = false,
    val absentCutoffMinutes: Long? = null,
    val autoCheckout: Boolean = false,
    val autoReason: String? = null,
    val sessionNotes: List<String> = emptyList()
) {
    /**
     * A non-null serverLabel wins; otherwise attendance outranks the schedule kind, so a day with
     * kind "off" and a check-in still reads "Masuk tercatat".
     */
    val state: String
        get() = serverLabel ?: when {
            checkin && checkout -> "Lengkap"
            checkin -> "Masuk tercatat"
            checkout -> "Pulang tercatat"
            kind == "off" -> "Libur"
            kind == "leave" -> "Cuti"
            else -> "Belum ada catatan"
        }

    companion object {
        // Bentuk yang tidak sesuai ditolak dengan IllegalArgumentException.
        @Throws(JSONException::class)
        fun parse(j: JSONObject, expected: LocalDate): OwnDay {
            val date = LocalDate.parse(j.getString("date"))
            require(date == expected)
            require(j.has("schedule"))
            val s = j.optJSONObject("schedule")
            // The schedule key must exist and hold either null or an object, so a string or number
            // value fails here.
            require(j.isNull("schedule") || s != null)
            val kind = s?.getString("kind")
            require(kind == null || kind in setOf("shift", "off", "leave"))
            val a = j.getJSONObject("attendance")
            for (side in listOf("in", "out")) {
                // Both sides must be present, each null or an object; a null side later sets its
                // flag to false.
                require(a.has(side) && (a.isNull(side) || a.optJSONObject(side) != null))
            }
            return OwnDay(
                date = date,
                kind = kind,
                shift = s?.let { BusinessRecords.optional(it, "name") },
                start = s?.let { BusinessRecords.optional(it, "start_time") },
                end = s?.let { BusinessRecords.optional(it, "end_time") },
                checkin = !a.isNull("in"),
                checkout = !a.isNull("out")
            )
        }
    }
}
