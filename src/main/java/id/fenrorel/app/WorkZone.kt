/*
 * Reads time zone fields from JSON into a WorkZone, accepting only the three listed zone ids. Any
 * invalid required field returns null rather than throwing.
 */
package id.fenrorel.app

import java.time.ZoneId
import org.json.JSONObject

data class WorkZone(
    val zone: ZoneId,
    val label: String,
    val offsetMinutes: Int?,
    val source: String?,
) {
    // Label diikuti IANA id zona.
    val title get() = "$label (${zone.id})"

    companion object {
        val ZONES = setOf("Asia/Jakarta", "Asia/Makassar", "Asia/Jayapura")

        fun parse(j: JSONObject?): WorkZone? {
            j ?: return null
            val id = (j.opt("tz") as? String)?.takeIf { it in ZONES } ?: return null
            // The trimmed label must be 1 to 8 characters, or the whole zone is rejected.
            val label = (j.opt("tz_label") as? String)?.trim()
                ?.takeIf { it.isNotEmpty() && it.length <= 8 } ?: return null
            // An offset outside -720..840 minutes is dropped to null without rejecting the zone.
            val offset = (j.opt("tz_offset_min") as? Number)?.toInt()
                ?.takeIf { it in -720..840 }
            val source = (j.opt("tz_source") as? String)?.takeIf(String::isNotBlank)
            // runCatching turns any ZoneId.of failure into null.
            return runCatching { WorkZone(ZoneId.of(id), label, offset, source) }.getOrNull()
        }
    }
}
