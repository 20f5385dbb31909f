/*
 * Holds one attendance event as a UTC instant plus its time in the user's zone. It can also carry
 * a wall-clock time in another zone with a label, which the display strings prefer when that zone
 * differs. parse builds events from JSON and checks the server's "time" against the locally
 * computed HH:mm.
 */
package id.fenrorel.app

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

data class AttendanceEvent(val id: Long, val instant: Instant, val local: ZonedDateTime, val flag: String, val wall: ZonedDateTime? = null, val zoneLabel: String? = null, val note: String? = null) {
    val time: String get() = local.format(DateTimeFormatter.ofPattern("HH:mm"))
    /**
     * Both wall and zoneLabel are needed, and the zones must differ. A wall time in the same zone
     * as local falls back to the plain time.
     */
    private val shifted: Boolean get() = wall != null && zoneLabel != null && wall.zone != local.zone
    val display: String get() = if (shifted) "${wall!!.format(DateTimeFormatter.ofPattern("HH:mm"))} $zoneLabel" else time
    val detail: String get() = (if (shifted) wall!! else local).format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm:ss", Locale("id", "ID"))) + " • " + if (shifted) "$zoneLabel (${wall!!.zone.id})" else local.zone.id
    val date: LocalDate get() = local.toLocalDate()

    companion object {
        fun parse(j: JSONObject, zone: ZoneId): AttendanceEvent {
            val instant = OffsetDateTime.parse(j.getString("at_utc")).toInstant(); val local = instant.atZone(zone)
            // Throws IllegalArgumentException on mismatch. For example, at_utc "…T01:30Z" in a
            // +07:00 zone gives 08:30, so Wire.time of "time" must equal "08:30".
            require(Wire.time(j.getString("time")) == local.format(DateTimeFormatter.ofPattern("HH:mm")))
            // parse never sets wall or zoneLabel, so parsed events always display the local time.
            return AttendanceEvent(Wire.long(j, "event_id", 1L), instant, local, Wire.text(j, "flag"), note = AttendanceNote.read(j))
        }
    }
}
