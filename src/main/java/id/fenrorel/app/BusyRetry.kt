/*
 * Holds two OkHttp interceptors and a Retry-After parser for 503 responses. preventImmediate
 * rewrites a 503's Retry-After to 2 and keeps any server value under X-CyGap-Original-Retry-After.
 * bounded reads only that kept header, waits in short sleeps that check for cancellation, and
 * re-sends the request. It stops at the first 503 when preventImmediate has not run on the
 * response.
 */
package id.fenrorel.app

import java.io.IOException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import okhttp3.Interceptor

/** Bounded retry of 503 responses for GET requests and the idempotency-keyed attendance check POST. */
object BusyRetry {
    const val MAX_RETRIES = 2
    const val MAX_WAIT_MS = 60_000L

    /** Replaces a 503 Retry-After with 2 seconds and keeps the original under X-CyGap-Original-Retry-After. */
    val preventImmediate: Interceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        if (response.code != 503) response
        else {
            val original = response.header("Retry-After")
            val builder = response.newBuilder()
                .removeHeader("X-CyGap-Original-Retry-After")
                .header("Retry-After", "2")
            if (original != null) builder.header("X-CyGap-Original-Retry-After", original)
            builder.build()
        }
    }

    /**
     * A retryable request is sent at most 1 + MAX_RETRIES times, so three times in all.
     */
    val bounded: Interceptor = Interceptor { chain ->
        var response = chain.proceed(chain.request())
        var retries = 0
        val request = chain.request()
        // Only GET and the idempotency-keyed attendance check POST are retried.
        val retryable = request.method == "GET" || {
            val key = request.header("Idempotency-Key")
            val body = request.body
            // Never replay one-shot or duplex streams.
            request.method == "POST" && request.url.encodedPath == "/api/v1/attendance/check" &&
                key != null && "[A-Za-z0-9_-]{1,80}".toRegex().matches(key) && body != null &&
                !body.isOneShot() && !body.isDuplex()
        }()
        while (retryable && response.code == 503 && retries < MAX_RETRIES) {
            // A missing or unparsable kept header ends the loop and returns the current 503.
            val delay = delayMillis(response.header("X-CyGap-Original-Retry-After")) ?: break
            // A wait over a minute is not slept through, and the 503 is returned instead.
            if (delay > MAX_WAIT_MS) break
            // The 503 is closed before the retry so its connection is released.
            response.close()
            val deadline = System.nanoTime() + delay * 1_000_000L
            try {
                // Cancellation is checked at least every 100 ms without a shared scheduler.
                while (System.nanoTime() < deadline) {
                    if (chain.call().isCanceled()) throw IOException("Canceled")
                    // Each sleep is the remaining time clamped to 1–100 ms, so 250 ms left sleeps
                    // 100 ms.
                    Thread.sleep(((deadline - System.nanoTime()) / 1_000_000L).coerceIn(1L, 100L))
                }
            } catch (error: InterruptedException) {
                // This restores the interrupt flag so callers further up can still see it.
                Thread.currentThread().interrupt(); throw IOException("Interrupted", error)
            }
            if (chain.call().isCanceled()) throw IOException("Canceled")
            retries++
            response = chain.proceed(chain.request())
        }
        response
    }

    fun delayMillis(header: String?, now: Long = System.currentTimeMillis()): Long? {
        val value = header?.trim() ?: return null
        // In the seconds form, negative values are rejected and huge values saturate instead of
        // overflowing on the multiplication by 1000.
        val milliseconds = value.toLongOrNull()
            ?.let { if (it < 0) null else if (it > Long.MAX_VALUE / 1000) Long.MAX_VALUE else it * 1000 }
            ?: runCatching {
                // In the HTTP-date form, a past date gives 0.
                val retryAt = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
                (retryAt - now).coerceAtLeast(0)
            }.getOrNull() ?: return null
        // A 2 s floor applies, so "0" waits 2000 ms and "5" waits 5000 ms.
        return milliseconds.coerceAtLeast(2_000)
    }
}
