/*
 * Tracks one duty session: whether it is on, which key owns it, the location state, the status
 * text and when the next presence send is due. Callers start it, then poll due or delay to
 * schedule sends and report progress through attempted, waitFix and fixArrived. Each server
 * outcome goes to applied, which may change the interval or stop the session. Keys that meet a
 * FORBIDDEN outcome or a forbid call are remembered, and start refuses them for the life of this
 * object.
 */
package id.fenrorel.app

class FsmDutyState {
    var on: Boolean = false
        private set
    var key: String? = null
        private set
    var location: String = "ok"
        private set
    var status: String = "Siaga mati · lokasi tidak dibagikan"
        private set
    var intervalMs: Long = 90_000L
        private set
    /**
     * Long.MAX_VALUE while off, so due stays false and delay reports no wakeup.
     */
    var nextAt: Long = Long.MAX_VALUE
        private set
    var waitingFix: Boolean = false
        private set
    /**
     * Never cleared, so a forbidden key stays blocked until a new instance is made.
     */
    private val forbidden = mutableSetOf<String>()

    /**
     * Only "denied" switches the service off; other non-"ok" location states still need it.
     */
    val needsService get() = on && location != "denied"

    fun visible(key: String) = key !in forbidden
    fun activeFor(key: String) = on && key == this.key
    fun start(key: String, now: Long, location: String = "ok"): Boolean {
        if (key in forbidden) return false
        // Setting nextAt to now makes the first send due at once.
        on = true; this.key = key; this.location = location; intervalMs = 90_000L; nextAt = now; waitingFix = false
        status = if (location == "ok") "Siaga aktif · menyiapkan lokasi…" else "Lokasi tidak aktif"
        return true
    }
    fun location(state: String) { location = state; if (state != "ok") status = "Lokasi tidak aktif" }
    fun due(now: Long) = on && now >= nextAt
    /**
     * For example, nextAt 100_000 and now 40_000 give 60_000; a deadline already passed gives 0,
     * never a negative delay.
     */
    fun delay(now: Long) = if (!on) Long.MAX_VALUE else (nextAt - now).coerceAtLeast(0L)
    fun attempted(now: Long) { waitingFix = false; nextAt = now + intervalMs }
    /**
     * Retries after 15 seconds instead of the full interval while a location fix is pending.
     */
    fun waitFix(now: Long) { waitingFix = true; nextAt = now + 15_000L; if (location == "ok") status = "Siaga aktif · menunggu lokasi HP…" }
    fun fixArrived(now: Long): Boolean {
        if (!on || !waitingFix) return false
        waitingFix = false; nextAt = now
        return true
    }
    /**
     * Returns true only when the outcome stopped the session.
     */
    fun applied(o: FsmDuty.Outcome, r: FsmPresenceReply?, sentAt: Long, text: String?): Boolean {
        if (!on) return false
        if (o == FsmDuty.Outcome.FORBIDDEN) { key?.let { forbidden += it }; stop("Siaga tidak tersedia untuk akun ini"); return true }
        if (o == FsmDuty.Outcome.SESSION) { stop(text ?: "Siaga mati · lokasi tidak dibagikan"); return true }
        // Only an outcome other than RETRY or REJECTED that comes with a reply reschedules; the
        // interval is counted from sentAt, not from now. Any other outcome keeps the earlier
        // nextAt.
        if (o != FsmDuty.Outcome.RETRY && o != FsmDuty.Outcome.REJECTED && r != null) { intervalMs = FsmDuty.intervalMs(r); nextAt = sentAt + intervalMs }
        if (text != null) status = text
        return false
    }
    /**
     * Returns whether the session was on before, so a real stop can be told from a no-op.
     */
    fun stop(reason: String = "Siaga mati · lokasi tidak dibagikan"): Boolean { val was = on; on = false; location = "ok"; nextAt = Long.MAX_VALUE; waitingFix = false; status = reason; return was }
    fun forbid(key: String) { forbidden += key; if (this.key == key) stop("Siaga tidak tersedia untuk akun ini") }
}
