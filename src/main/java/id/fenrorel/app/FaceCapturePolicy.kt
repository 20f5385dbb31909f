/*
 * Records whether a smile frame is required, as read from the server, and how long that reading
 * stays fresh.
 */
package id.fenrorel.app

import org.json.JSONObject

data class FaceCapturePolicy(
    val smileRequired: Boolean,
    val readAt: Long,
    val ttlMs: Long
) {
    /**
     * A reading is fresh from readAt up to, but not including, readAt + ttlMs. A clock earlier
     * than readAt counts as stale.
     */
    fun fresh(now: Long): Boolean = now - readAt in 0 until ttlMs

    companion object {
        fun parse(json: JSONObject, now: Long): FaceCapturePolicy {
            val me = json.optJSONObject("me") ?: json
            // A missing TTL defaults to 300 s, and other values are clamped to 0..300. A TTL of 0
            // makes the policy never fresh.
            val seconds = (me.opt("faceSmileTtl") as? Number)
                ?.toLong()?.coerceIn(0L, 300L) ?: 300L
            // Only an explicit false turns the smile requirement off. A missing key keeps it
            // required.
            return FaceCapturePolicy(
                smileRequired = me.opt("faceSmileRequired") != false,
                readAt = now,
                ttlMs = seconds * 1000
            )
        }
    }
}
