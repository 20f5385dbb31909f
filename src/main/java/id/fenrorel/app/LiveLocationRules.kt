/*
 * Classifies how fresh a location entry's JSON is, and validates latitude/longitude pairs, as
 * stateless helpers.
 */
package id.fenrorel.app

import java.time.Duration
import java.time.Instant
import org.json.JSONObject

object LiveLocationRules {
    /**
     * Only a reported "live" or "stale" is re-checked against point.received_at. Any other state
     * passes through, with "none" as the default. With the defaults: 90 s → live, 91 s → stale,
     * 600 s → expired. An unparsable time gives "stale".
     */
    fun state(item: JSONObject, now: Instant, fresh: Int = 90, expire: Int = 600): String {
        val reported = item.optString("state", "none")
        if (reported !in setOf("live", "stale")) return reported
        val point = item.optJSONObject("point") ?: return "waiting"
        val received = runCatching { Instant.parse(point.getString("received_at")) }.getOrNull()
            ?: return "stale"
        // A received_at later than now gives a negative age, which is clamped to 0 and so reads as
        // live.
        val age = Duration.between(received, now).seconds.coerceAtLeast(0)
        return when {
            age >= expire -> "expired"
            age > fresh -> "stale"
            else -> "live"
        }
    }

    /**
     * Returns null for a null object, missing or non-finite values, out-of-range values, or
     * exactly (0, 0).
     */
    fun point(j: JSONObject?): Pair<Double, Double>? {
        val lat = j?.optDouble("lat", Double.NaN) ?: return null
        val lng = j.optDouble("lng", Double.NaN)
        return if (
            lat.isFinite() &&
            lng.isFinite() &&
            lat in -90.0..90.0 &&
            lng in -180.0..180.0 &&
            !(lat == 0.0 && lng == 0.0)
        ) Pair(lat, lng) else null
    }
}
