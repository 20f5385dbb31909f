/*
 * Builds and checks the URLs used to open the notification settings page through a login ticket.
 * The caller sends ticketFields() to the ticket endpoint, then turns the server's reply into a
 * landing URL with landingUrl(). While the page loads, navigation() decides for each URL whether
 * to load it, close, or block it. ticketFailure() and pageFailure() map failed ticket requests and
 * page loads to user messages.
 */
package id.fenrorel.app

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * URL and response rules for opening the notification settings page through a login ticket.
 * Only same-origin URLs on the known paths are allowed.
 */
object NotificationSettingsWeb {
    const val TITLE = "Pengaturan Notifikasi"
    const val BUTTON_DESCRIPTION = "Pengaturan notifikasi"
    const val TICKET_PATH = "/api/v1/web/tiket"
    const val LOGIN_TICKET_PATH = "/masuk/tiket"
    const val LIST_PATH = "/notifikasi"
    const val TARGET = "/notifikasi/pengaturan"

    /**
     * ALLOW loads the page, CLOSE ends the settings screen, and BLOCK refuses the URL.
     */
    enum class Nav { ALLOW, CLOSE, BLOCK }
    private val ticketCode = Regex("")

    /**
     * Form fields for the ticket request; TARGET is the page the login ticket should land on.
     */
    fun ticketFields(): Map<String, String> =
        mapOf("" to TARGET)

    /**
     * Returns the origin joined with the reply path, or null unless the reply is exactly the login
     * ticket path with a single query parameter whose value is the ticket code.
     */
    fun landingUrl(base: String, replyUrl: String?): String? {
        val origin = base.trimEnd(*charArrayOf())
        val raw = replyUrl?.trim().orEmpty()
        if (!raw.startsWith("$LOGIN_TICKET_PATH?c=")) return null
        val code = raw.removePrefix("$LOGIN_TICKET_PATH?c=")
        if (!ticketCode.matches(code)) return null
        val value = "$origin$raw"
        val url = value.toHttpUrlOrNull() ?: return null
        // Re-checks the parsed result, so an extra parameter, an altered path or a different
        // origin all yield null.
        if (!ApiClient.sameOrigin(origin, value) ||
            url.encodedPath != LOGIN_TICKET_PATH ||
            url.querySize != 1 ||
            url.queryParameter("") != code
        ) return null
        return value
    }

    /**
     * Rebuilds path and query from the URL, runs them through landingUrl, and requires the result
     * to equal the input string exactly, so a URL on another origin fails.
     */
    fun landingAllowed(base: String, url: String?): Boolean {
        val parsed = url?.toHttpUrlOrNull() ?: return false
        val code = parsed.queryParameter("") ?: return false
        return landingUrl(
            base,
            "${parsed.encodedPath}?${parsed.encodedQuery.orEmpty()}",
        ) == url && ticketCode.matches(code)
    }

    /**
     * Cross-origin and unparseable URLs are blocked before any path is checked.
     */
    fun navigation(base: String, url: String?): Nav {
        val origin = base.trimEnd(*charArrayOf())
        if (url == null) return Nav.BLOCK
        val parsed = url.toHttpUrlOrNull() ?: return Nav.BLOCK
        if (!ApiClient.sameOrigin(origin, url)) return Nav.BLOCK
        val path = parsed.encodedPath.trimEnd(*charArrayOf()).ifEmpty { "/" }
        return when {
            path == LIST_PATH -> Nav.CLOSE
            // Subpaths must follow a slash, so "/notifikasi/pengaturan/email" is allowed but
            // "/notifikasi/pengaturanx" is blocked.
            path == TARGET || path.startsWith("$TARGET/") -> Nav.ALLOW
            path == LOGIN_TICKET_PATH -> Nav.ALLOW
            else -> Nav.BLOCK
        }
    }

    /**
     * Checks run in order, so errorCode VALIDATION_FAILED wins even with status 500. Status 0
     * means no connection. A 2xx status reaching the last branch means the reply arrived but could
     * not be used.
     */
    fun ticketFailure(status: Int, errorCode: String?, error: String?): String = when {
        errorCode == "VALIDATION_FAILED" || status == 404 ->
            "Halaman pengaturan notifikasi belum tersedia di server perusahaan. Coba lagi setelah server CyGap diperbarui."
        errorCode == "RATE_LIMITED" || status == 429 ->
            "Terlalu sering dibuka. Tunggu sebentar lalu coba lagi."
        status == 0 -> error ?: "Tidak dapat terhubung ke server. Periksa koneksi lalu coba lagi."
        status !in 200..299 -> error ?: "Pengaturan notifikasi belum dapat dibuka. Coba lagi."
        else -> "Jawaban server untuk membuka pengaturan belum sesuai. Coba lagi atau hubungi admin."
    }

    /**
     * A 410 means the landing link has expired, and a 401, 403 or 419 means the page session has
     * ended.
     */
    fun pageFailure(status: Int): String = when (status) {
        404 -> "Halaman pengaturan notifikasi belum tersedia di server perusahaan. Coba lagi setelah server CyGap diperbarui."
        410 -> "Tautan masuk sudah kedaluwarsa. Tutup lalu buka pengaturan lagi."
        401, 403, 419 -> "Sesi halaman pengaturan berakhir. Tutup lalu buka pengaturan lagi."
        in 500..599 -> "Server sedang bermasalah. Coba lagi beberapa saat lagi."
        else -> "Halaman pengaturan belum dapat dimuat (kode $status). Tutup lalu coba lagi."
    }
}
