/*
 * Adds the milliseconds elapsed since receipt to the server instant, and returns null when elapsed
 * is earlier than receipt.
 */
package id.fenrorel.app

import java.time.Instant

data class ServerClock(private val server: Instant, private val receivedAt: Long) {
    fun now(elapsed: Long): Instant? =
        if (elapsed < receivedAt) null else server.plusMillis(elapsed - receivedAt)
}
