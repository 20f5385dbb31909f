package id.fenrorel.app

/** Tracks one uninterrupted candidate hold; any interruption resets it. */
class PoseHold(private val stableMs: Long, private val countdownMs: Long) {
  private var since: Long? = null

  fun reset() { since = null }

  /** Milliseconds spent in the visible countdown (0 while stabilizing), or -1 when the pose is not valid. */
  fun progress(valid: Boolean, now: Long): Long {
    // Any invalid sample restarts the whole hold, including the stabilizing part.
    if (!valid) { reset(); return -1L }
    since = since ?: now
    // With stableMs 500, a hold that is 700 ms old returns 200.
    return ((now - since!!) - stableMs).coerceAtLeast(0L)
  }

  /**
   * Becomes true only after stableMs + countdownMs of unbroken valid samples.
   */
  fun ready(valid: Boolean, now: Long): Boolean = progress(valid, now) >= countdownMs
}
