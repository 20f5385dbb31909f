/*
 * Keeps at most one WebSocket open to a wss endpoint on the configured https origin and passes its
 * text frames to a Listener tagged with a Scope. connect validates the handshake, stops the
 * previous socket and remembers the generation. Every callback then checks that generation, the
 * enabled flag and the authorized lambda under the instance lock. Closes, failures, binary frames
 * and oversized text all end through finish, which stops the socket and reports whether a retry
 * fits.
 */
package id.fenrorel.app

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

internal class SelfHostedLiveSocket(
    private val factory: WebSocket.Factory,
    private val origin: String
) {
    data class Scope(val user: Long, val company: Long, val sessionGeneration: Long) {
        init {
            require(user > 0 && company > 0 && sessionGeneration >= 0)
        }
    }

    interface Listener {
        fun opened(scope: Scope)
        fun text(scope: Scope, message: String)
        fun ended(scope: Scope, retryable: Boolean, httpStatus: Int?)
    }

    private var socket: WebSocket? = null
    private var generation = 0L
    private var enabled = false

    @Synchronized
    fun connect(
        endpoint: String,
        headers: Headers,
        scope: Scope,
        authorized: () -> Boolean,
        listener: Listener
    ) {
        // Built before stop() so a rejected endpoint or header throws while the current connection
        // stays up.
        val request = handshake(origin, endpoint, headers)
        stop()
        if (!authorized()) return
        enabled = true
        // Every connect() or stop() bumps generation, so callbacks of an older attempt deliver nothing.
        val attempt = generation
        val callbacks = object : WebSocketListener() {
            private fun active() = enabled && attempt == generation && authorized()

            // Reports at most once per attempt: its stop() bumps generation, so later finish calls
            // for the same attempt return early.
            private fun finish(retry: Boolean, status: Int? = null) {
                synchronized(this@SelfHostedLiveSocket) {
                    if (!enabled || attempt != generation) return
                    // Read before stop() clears enabled; when unauthorized, the socket still
                    // closes but the listener hears nothing.
                    val deliver = authorized()
                    stop()
                    if (deliver) listener.ended(scope, retry, status)
                }
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(this@SelfHostedLiveSocket) {
                    if (!active()) {
                        webSocket.cancel()
                        if (attempt == generation) stop()
                        return
                    }
                    listener.opened(scope)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                synchronized(this@SelfHostedLiveSocket) {
                    if (!active()) {
                        webSocket.cancel()
                        if (attempt == generation) stop()
                        return
                    }
                    // The limit counts UTF-8 bytes, not chars: 30,000 three-byte characters are
                    // 90,000 bytes, over 65,536, so the session ends without retry.
                    if (text.toByteArray(Charsets.UTF_8).size > MAX_TEXT_BYTES) finish(false) else listener.text(scope, text)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = finish(false)

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = finish(retryableClose(code))

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = finish(retryableClose(code))

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                val status = response?.code
                // No response, as with a network error, or a 5xx status is retryable; a 4xx
                // handshake rejection is not.
                finish(status == null || status >= 500, status)
            }
        }
        try {
            val webSocket = factory.newWebSocket(request, callbacks)
            // Keeps the socket only if this attempt is still current, otherwise closes it at once.
            if (!enabled || attempt != generation) webSocket.cancel() else socket = webSocket
        } catch (e: Exception) {
            val deliver = enabled && attempt == generation && authorized()
            stop()
            if (deliver) listener.ended(scope, true, null)
        }
    }

    @Synchronized
    fun stop() {
        enabled = false
        generation++
        val current = socket
        socket = null
        current?.cancel()
    }

    companion object {
        const val MAX_TEXT_BYTES = 64 * 1024

        fun client(http: OkHttpClient, heartbeatSeconds: Long): OkHttpClient {
            // Redirects are off so the socket never follows the server to a URL other than the one
            // handshake checked.
            require(heartbeatSeconds in 10..120)
            return http.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .pingInterval(heartbeatSeconds, TimeUnit.SECONDS)
                .build()
        }

        fun handshake(origin: String, endpoint: String, headers: Headers): Request {
            require(endpoint.startsWith("wss://"))
            val base = origin.toHttpUrl()
            // HttpUrl parses only http and https, so wss is rewritten to https before parsing.
            val url = "https://${endpoint.removePrefix("wss://")}".toHttpUrl()
            require(base.scheme == "https" && ApiClient.sameOrigin(origin, url.toString()))
            require(url.query == null && url.fragment == null)
            val forbidden = setOf("host", "cookie", "connection", "upgrade", "sec-websocket-key", "sec-websocket-version", "sec-websocket-extensions")
            // Header names are compared lowercased, so a caller-supplied "Cookie" or "Upgrade" is
            // rejected.
            require(headers.names().none { it.lowercase(Locale.ROOT) in forbidden })
            return Request.Builder().url(url).headers(headers).build()
        }

        fun retryableClose(code: Int) = code in setOf(1001, 1006, 1011, 1012, 1013)

        fun retryDelayMs(attempt: Int, jitterMs: Long): Long {
            require(attempt >= 0 && jitterMs in 0..1000)
            // Doubles from one second and stops growing at attempt 6: attempt 3 gives 8,000 ms,
            // attempt 6 gives 64,000 capped to 60,000, then 0 to 1000 ms jitter is added.
            return (1000L shl attempt.coerceAtMost(6)).coerceAtMost(60_000) + jitterMs
        }
    }
}
