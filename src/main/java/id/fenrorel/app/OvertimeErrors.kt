/*
 * Turns a failed reply into a message prefixed with "HTTP status", and returns null for a
 * successful reply.
 */
package id.fenrorel.app

object OvertimeErrors {
    fun message(reply: ApiReply): String? {
        if (reply.success) return null
        // Server text is used only on a 4xx status and only if it passes every check. It must be
        // non-empty, within SafeErrors.MAX_MESSAGE, and free of control characters, angle
        // brackets, and path or credential hints. "message" is tried before "error".
        val server = listOf("message", "error").firstNotNullOfOrNull { key ->
            (reply.json.opt(key) as? String)?.trim()?.takeIf {
                reply.status in 400..499 && it.length in 1..SafeErrors.MAX_MESSAGE &&
                    it.none(Char::isISOControl) && it.none { c -> c == '<' || c == '>' } &&
                    !Regex("""(?i)(/var/|/home/|/srv/|password|bearer|token|SQLSTATE|stack trace)""").containsMatchIn(it)
            }
        }
        // This fallback is used when no server text passes the checks.
        val generic = when (reply.status) {
            409 -> "Draf atau lampiran berbenturan/kedaluwarsa. Periksa status sebelum mencoba lagi."
            413 -> "Ukuran lampiran melebihi batas layanan."
            422 -> "Data pengajuan atau lampiran tidak valid. Periksa format, ukuran, durasi dan masa berlaku draf."
            else -> reply.error ?: SafeErrors.message(reply.status)
        }
        // For example, a 429 with message "Terlalu banyak" and retry_after_seconds 30 gives "HTTP
        // 429: Terlalu banyak Tunggu 30 detik."
        val retry = reply.json.optLong("retry_after_seconds", 0L).takeIf { it > 0 }
        return "HTTP ${reply.status}: ${server ?: generic}" + if (retry == null) "" else " Tunggu $retry detik."
    }
}
