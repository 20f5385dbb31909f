/*
 * Turns a JSON overtime-history response into OvertimeHistoryItem values and drops malformed
 * entries instead of failing. parse walks the items array, reading text fields through clean, ids
 * through longOf and each entry's lampiran list through attachments.
 */
package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

object OvertimeHistory {
    /**
     * Yields the trimmed string only if the value is a String, non-empty, at most max characters
     * long and free of control characters; anything else becomes null.
     */
    private fun clean(v: Any?, max: Int = 255) = (v as? String)?.trim()?.takeIf { it.isNotEmpty() && it.length <= max && it.none(Char::isISOControl) }

    /**
     * Keeps an entry only if its id is positive, its url is absent or exactly the path for that
     * id, and normalizeMime accepts its mime. A missing jenis follows the mime prefix, and a
     * negative ukuran becomes 0.
     */
    fun attachments(array: JSONArray?): List<OvertimeAttachmentRef> { array ?: return emptyList(); return (0 until array.length()).mapNotNull { i -> val j = array.optJSONObject(i) ?: return@mapNotNull null; val id = longOf(j.opt("id"))?.takeIf { it > 0 } ?: return@mapNotNull null; val url = j.opt("url") as? String; if (url != null && url != "/api/v1/overtime/attachments/$id") return@mapNotNull null; val mime = OvertimeVideoRules.normalizeMime(clean(j.opt("mime"), 100)) ?: return@mapNotNull null; val jenis = clean(j.opt("jenis"), 10)?.takeIf { it == "foto" || it == "video" } ?: if (mime.startsWith("video/")) "video" else "foto"; OvertimeAttachmentRef(id, clean(j.opt("nama")) ?: "lampiran-$id", jenis, mime, (longOf(j.opt("ukuran")) ?: 0L).coerceAtLeast(0)) } }

    /**
     * Fractional, infinite or NaN numbers give null, so 3.5 is rejected. Strings must be 1 to 18
     * digits, so "-5" is rejected and the result always fits in a Long.
     */
    fun longOf(v: Any?): Long? = when (v) { is Int, is Long -> (v as Number).toLong(); is Number -> v.toDouble().takeIf { it == kotlin.math.floor(it) && !it.isInfinite() }?.toLong(); is String -> v.trim().takeIf { it.matches(Regex("[0-9]{1,18}")) }?.toLong(); else -> null }

    fun parse(json: JSONObject): List<OvertimeHistoryItem>? {
        // A missing items array gives null, while an empty array gives an empty list.
        val items = json.optJSONArray("items") ?: return null
        return (0 until items.length()).mapNotNull { i ->
            val o = items.optJSONObject(i) ?: return@mapNotNull null
            val id = longOf(o.opt("id"))?.takeIf { it > 0 } ?: return@mapNotNull null
            OvertimeHistoryItem(
                id = id,
                date = clean(o.opt("work_date"), 20) ?: "—",
                start = clean(o.opt("start_time"), 8)?.take(5) ?: "—",
                end = clean(o.opt("end_time"), 8)?.take(5) ?: "—",
                status = clean(o.opt("status"), 40) ?: "",
                reason = clean(o.opt("reason")).orEmpty(),
                attachments = attachments(o.optJSONArray("lampiran")),
                zoneLabel = AttendanceZone.label(o),
            )
        }
    }
}
