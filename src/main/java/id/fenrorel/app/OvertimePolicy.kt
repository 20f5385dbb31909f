/*
 * Turns the server's attachment policy JSON into limits for overtime attachments, returning null
 * when any required limit or the shared MIME list is missing or malformed. Photo types come from
 * an optional dedicated list, falling back to the image types of the shared list, and parsing
 * fails if neither yields one. Video fields are only kept together: if any of the type list, size
 * or duration is unusable, all of them are cleared and the note dropped.
 */
package id.fenrorel.app

import org.json.JSONObject

/** Overtime attachment policy as sent by the server. */
data class OvertimePolicy(
    val maxFiles: Int,
    val maxBytes: Long,
    val mimes: Set<String>,
    val ttlSeconds: Long,
    val photoMimes: Set<String> = mimes.filter { it.startsWith("image/") }.toSet(),
    val videoMimes: Set<String> = emptySet(),
    val maxVideoBytes: Long = 0L,
    val videoMaxSeconds: Int = 0,
    val videoNote: String? = null,
) {
    // Mirrors the three checks that parse applies before keeping video fields.
    val videoEnabled: Boolean
        get() = videoMimes.isNotEmpty() && maxVideoBytes > 0L && videoMaxSeconds > 0

    companion object {
        /**
         * Accepts only lowercase type/subtype pairs with one slash and no parameters, so
         * "Image/JPEG" or "image/jpeg; q=1" fail.
         */
        private val MIME =
            Regex("[a-z0-9!#\$&^_.+-]+/[a-z0-9!#\$&^_.+-]+")

        /**
         * Only JSON numbers count; a fractional value such as 2.5 prints as "2.5", fails
         * toLongOrNull and yields null, as do strings, zero and negatives.
         */
        private fun parsePositive(json: JSONObject, key: String): Long? =
            json.opt(key).let { value ->
                (value as? Number)?.toString()?.toLongOrNull()?.takeIf { it > 0L }
            }

        /**
         * One non-string or malformed entry rejects the whole list; duplicates collapse keeping
         * first-seen order.
         */
        private fun parseMimeList(json: JSONObject, key: String): Set<String>? {
            val values = json.optJSONArray(key) ?: return null
            val mimes = linkedSetOf<String>()
            for (i in 0 until values.length()) {
                val value = values.opt(i) as? String ?: return null
                if (!MIME.matches(value)) return null
                mimes += value
            }
            return mimes.toSet()
        }

        fun parse(json: JSONObject): OvertimePolicy? {
            // Capping at Int.MAX_VALUE lets the later toInt keep the value unchanged.
            val files = parsePositive(json, "max_files")?.takeIf { it <= Int.MAX_VALUE } ?: return null
            val bytes = parsePositive(json, "max_photo_bytes") ?: return null
            val ttl = parsePositive(json, "draft_ttl_seconds") ?: return null
            val mimes = parseMimeList(json, "allowed_mime")?.takeIf { it.isNotEmpty() } ?: return null
            // A valid, non-empty photo list wins; otherwise the image types of the shared list are used.
            val photos = (if (json.has("photo_mime")) parseMimeList(json, "photo_mime") else null)
                ?.filter { it.startsWith("image/") }?.toSet()
                ?.takeIf { it.isNotEmpty() }
                ?: mimes.filter { it.startsWith("image/") }.toSet()
            if (photos.isEmpty()) return null
            // Video stays wholly disabled unless all three limits arrive as one valid contract.
            val ready = json.opt("video_ready") == true
            val videos = if (ready) {
                (parseMimeList(json, "video_mime") ?: emptySet())
                    .filter { it.startsWith("video/") }.toSet()
            } else emptySet()
            val videoBytes = if (videos.isNotEmpty()) parsePositive(json, "max_video_bytes") ?: 0L else 0L
            // An hour is the ceiling: 7200 becomes 0, which then disables video entirely.
            val videoSeconds = if (videos.isNotEmpty()) {
                (parsePositive(json, "video_max_seconds")?.takeIf { it <= 3_600L } ?: 0L).toInt()
            } else 0
            // The optional message is display policy, not a place for markup or invisible controls.
            val videoNote = (json.opt("video_note") as? String)?.trim()
                ?.takeIf { value ->
                    value.length in 1..160 && value.none { char ->
                        char.isISOControl() || char == '<' || char == '>'
                    }
                }
            val videoUsable = videos.isNotEmpty() && videoBytes > 0L && videoSeconds > 0
            return OvertimePolicy(
                files.toInt(),
                bytes,
                mimes,
                ttl,
                photos,
                videos.takeIf { videoUsable }.orEmpty(),
                videoBytes.takeIf { videoUsable } ?: 0L,
                videoSeconds.takeIf { videoUsable } ?: 0,
                videoNote.takeIf { videoUsable },
            )
        }
    }
}
