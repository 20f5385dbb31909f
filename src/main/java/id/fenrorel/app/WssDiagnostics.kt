/*
 * Turns a realtime socket failure into a short Indonesian message. The message names the phase and
 * a likely cause, and leaves out URLs and session details. It also sends the ping frame used as a
 * heartbeat.
 */
package id.fenrorel.app

import java.io.EOFException
import java.net.ConnectException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

import okhttp3.WebSocket

/** Penjelasan realtime yang manusiawi tanpa membuka detail URL/cookie sesi. */
internal object WssDiagnostics {
    fun failure(status: Int?, error: Throwable, opened: Boolean, seconds: Long): String {
        // Negative durations are shown as 0 seconds.
        val phase = if (opened) "WSS putus setelah ${seconds.coerceAtLeast(0)} detik" else "WSS belum berhasil tersambung"
        // The first matching branch wins. A handshake status other than 101 outranks the exception
        // type, so a 403 combined with an SSLException reports "handshake HTTP 403".
        val reason = when {
            status != null && status != 101 -> "handshake HTTP $status"
            error is SSLException -> "TLS/sertifikat tidak dapat diverifikasi"
            error is UnknownHostException -> "nama server tidak dapat ditemukan (DNS)"
            error is SocketTimeoutException -> "batas waktu koneksi/heartbeat terlampaui"
            error is ConnectException -> "koneksi jaringan ke server gagal"
            error is ProtocolException -> "handshake/frame WebSocket tidak valid"
            error is EOFException -> "koneksi ditutup tanpa frame penutupan"
            else -> "gangguan transport (${error.javaClass.simpleName.take(60)})"
        }
        return "$phase: $reason. Chat sementara disinkronkan berkala."
    }

    /**
     * Returns OkHttp's send result, which is false when the socket is closing or closed, or when
     * its outgoing buffer is full.
     */
    fun heartbeat(socket: WebSocket): Boolean = socket.send("""{"type":"ping"}""")
}
