/*
 * Tracks at most one pending trip to an outside camera, video, picker or document screen, so the
 * app can skip its lock when the user returns. begin opens the trip under a random UUID, stopped
 * counts each stop while it is out, allowsSkipLock checks the trip, and finish with the matching
 * id or revoke ends it. snapshot and restore turn the trip into a plain map and read it back.
 */
package id.fenrorel.app

import java.util.UUID

class ExternalReturnGrace {
    enum class Kind { CAMERA, VIDEO, PICKER, DOCUMENT }
    data class Pending(val id: String, val kind: Kind, val startedAt: Long, val stops: Int)

    var pending: Pending? = null
        private set
    private var revoked = false

    fun begin(kind: Kind, now: Long): String {
        val id = UUID.randomUUID().toString()
        pending = Pending(id, kind, now, 0)
        revoked = false
        return id
    }

    fun stopped(now: Long) {
        val current = pending ?: return
        // A clock reading earlier than the start ends the trip as revoked rather than counting a
        // stop.
        if (now < current.startedAt) { revoke(); return }
        pending = current.copy(stops = current.stops + 1)
    }

    /**
     * A skip needs both conditions: at most one stop and no more than GRACE_MS (five minutes)
     * since begin. Started at 0 with one stop, a check at 300000 passes and a check at 300001
     * fails.
     */
    fun allowsSkipLock(now: Long): Boolean {
        val current = pending ?: return false
        return !revoked && now >= current.startedAt &&
            now - current.startedAt <= GRACE_MS && current.stops <= 1
    }

    /**
     * A null or different id leaves the current trip in place.
     */
    fun finish(id: String?): Boolean {
        val current = pending ?: return false
        if (id == null || id != current.id) return false
        pending = null; revoked = false
        return true
    }

    fun revoke() { pending = null; revoked = true }

    fun snapshot(): Map<String, Any>? =
        pending?.takeUnless { revoked }?.let { mapOf(
            KEY_ID to it.id,
            KEY_KIND to it.kind.name,
            KEY_STARTED to it.startedAt,
            KEY_STOPS to it.stops
        ) }

    fun restore(map: Map<String, Any?>?, now: Long): Boolean {
        if (map == null) return false
        val id = map[KEY_ID] as? String ?: return false
        if (!ID_PATTERN.matches(id)) return false
        val kind = (map[KEY_KIND] as? String)?.let { name ->
            Kind.entries.firstOrNull { it.name == name }
        } ?: return false
        // Only Long or Int is accepted, so a Float or Double is refused rather than truncated.
        val startedAt = (map[KEY_STARTED] as? Number)?.takeIf { it is Long || it is Int }?.toLong()
            ?: return false
        val stops = (map[KEY_STOPS] as? Number)?.takeIf { it is Int || it is Long }?.toLong()
            ?: return false
        // A saved trip that is past its grace window or starts in the future is refused, so it
        // cannot reopen a skip.
        if (stops !in 0..Int.MAX_VALUE || now < startedAt || now - startedAt > GRACE_MS) return false
        pending = Pending(id, kind, startedAt, stops.toInt()); revoked = false
        return true
    }

    companion object {
        const val GRACE_MS = 300_000L
        private const val KEY_ID = "id"
        private const val KEY_KIND = "kind"
        private const val KEY_STARTED = "startedAt"
        private const val KEY_STOPS = "stops"
        private val ID_PATTERN = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
        )
    }
}
