/*
 * Holds one work shift read from a JSON object, together with that object in raw, and a display
 * label built from its name and times. parse fills every field and then rejects the result if the
 * object's org_id is not the expected company.
 */
package id.fenrorel.app

import org.json.JSONObject

// Entitas shift kerja milik sebuah organisasi.
data class Shift(
    val id: Long,
    val name: String,
    val code: String,
    val start: String,
    val end: String,
    val breakMinutes: Int,
    val overnight: Boolean,
    val active: Boolean,
    val raw: JSONObject
) {
    /**
     * For example, name "Pagi", start "07:00", end "15:00" and overnight true give "Pagi •
     * 07:00–15:00 (+1 hari)".
     */
    val label: String
        get() = "$name • $start–$end" + if (overnight) " (+1 hari)" else ""

    companion object {
        /**
         * getString throws JSONException when code, start_time or end_time is absent, so such
         * objects never reach the company check.
         */
        fun parse(j: JSONObject, company: Long): Shift {
        val shift = Shift(
                id = Wire.long(j, "id", 1),
                name = Wire.text(j, "name"),
                code = j.getString("code"),
                start = Wire.time(j.getString("start_time")),
                end = Wire.time(j.getString("end_time")),
                breakMinutes = Wire.long(j, "break_min").toInt(),
                overnight = Wire.flag(j.get("overnight")),
                active = Wire.flag(j.get("active")),
                raw = j
            )
            // A mismatch throws IllegalArgumentException and no Shift is returned.
            require(Wire.long(j, "org_id", 1) == company)
            return shift
        }
    }
}
