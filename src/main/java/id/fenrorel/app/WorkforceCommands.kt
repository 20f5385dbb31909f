/*
 * Builds JSON request bodies for assignments, shifts, location points and duty settings. Each
 * function checks its input with require before filling a fresh JSONObject, so invalid input
 * throws instead of returning a body.
 */
package id.fenrorel.app

import java.time.Duration
import java.time.LocalTime
import org.json.JSONObject

object WorkforceCommands {
    fun assignment(employee: Long, date: String, kind: String, shift: Long?, publish: Boolean) =
        JSONObject().apply {
            require(employee > 0 && kind in setOf("shift", "off", "leave"))
            // A null shift counts as 0, so kind shift needs a positive shift id.
            require(kind != "shift" || (shift ?: 0) > 0)
            put("employee_id", employee)
            put("date", Wire.day(date))
            put("kind", kind)
            // For off and leave, shift_id is sent as an explicit JSON null instead of being left
            // out.
            put("shift_id", if (kind == "shift") shift else JSONObject.NULL)
            put("publish", publish)
        }

    fun shift(
        name: String,
        code: String,
        start: String,
        end: String,
        breakMinutes: Int,
        overnight: Boolean,
        active: Boolean,
        id: Long? = null,
    ) = JSONObject().apply {
        require(name.isNotBlank() && breakMinutes >= 0)
        val beginTime = LocalTime.parse(start)
        val endTime = LocalTime.parse(end)
        // Example: 22:00 to 06:00 gives -960 minutes, and overnight adds 1440, giving 480. Without
        // overnight it stays negative and fails. Equal start and end give 0, which only passes
        // with overnight, as 1440.
        val total = Duration.between(beginTime, endTime).toMinutes() +
                if (overnight) 24 * 60 else 0
        require(total > 0 && total <= 24 * 60 && breakMinutes < total) {
            "Jam selesai/istirahat tidak sesuai. Periksa pilihan lintas hari."
        }
        put("name", name.trim())
        put("code", code.trim())
        put("start_time", Wire.time(start))
        put("end_time", Wire.time(end))
        put("break_min", breakMinutes)
        put("overnight", overnight)
        put("active", active)
        if (id != null) put("id", id.also { require(it > 0) })
    }

    fun point(label: String, lat: String, lng: String, radius: String) = JSONObject().apply {
        // A non-numeric lat, lng or radius throws NumberFormatException before require runs.
        val la = lat.toDouble(); val ln = lng.toDouble(); val m = radius.toInt()
        require(label.isNotBlank() && LocationRules.coordinates(la, ln) && m >= 30) {
            "Lengkapi nama, koordinat sah dan radius minimal 30 m."
        }
        put("label", label.trim()); put("lat", la); put("lng", ln); put("radius_m", m)
    }

    fun duty(employee: Long, date: String, mode: String, start: JSONObject?, end: JSONObject?, same: Boolean) =
        JSONObject().apply {
            require(employee > 0 && mode in setOf("office", "field", "free"))
            require(mode != "field" || start != null)
            require(same || end != null)
            put("employee_id", employee); put("date", Wire.day(date)); put("duty_mode", mode)
            put("duty_end_same", same)
            // The !! calls rely on the checks above. Each key of start gets a duty_ prefix (lat
            // becomes duty_lat), and each key of end gets duty_end_. The office and free modes
            // ignore start.
            if (mode == "field") start!!.keys().forEach { put("duty_$it", start[it]) }
            if (!same) end!!.keys().forEach { put("duty_end_$it", end[it]) }
        }
}
