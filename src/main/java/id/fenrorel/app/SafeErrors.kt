/*
 * Turns HTTP statuses, IOExceptions and JSON error bodies into fixed Indonesian user messages, and
 * lets server text through only when it exactly matches a known phrase. message checks the error
 * code first and falls back to the status. face stacks a base message, up to two photo reasons and
 * a code-specific instruction into one text.
 */
package id.fenrorel.app

import java.io.IOException
import java.io.InterruptedIOException

import org.json.JSONObject

object SafeErrors {
    const val NETWORK = "Tidak dapat terhubung. Periksa koneksi, lalu coba lagi."
    const val TIMEOUT = "Waktu tunggu habis. Periksa status sebelum mencoba lagi."
    const val FACE = "Validasi wajah belum berhasil. Periksa foto dan ambil ulang bila diperlukan."
    /**
     * Server text longer than this is dropped, so 241 characters already fails.
     */
    const val MAX_MESSAGE = 240
    private val phrases = setOf(
        "Wajah sudah terdaftar", "Foto buram. Silakan ambil ulang.",
        "Wajah tidak terdeteksi. Silakan ambil ulang.",
        "Periksa kembali data yang dikirim.",
    )

    /** Pesan server hanya dipakai bila ok=false dan teksnya termasuk frasa yang dikenal. */
    fun safePesan(json: JSONObject): String? {
        // Only a Boolean false passes this check, so a missing ok or the string "false" both
        // return null.
        if (json.opt("ok") != false) return null
        val value = json.opt("pesan") as? String ?: return null
        // Empty text, text over the limit, or text containing any control character such as a
        // newline is rejected before the phrase lookup.
        if (value.length !in 1..MAX_MESSAGE || value.any { it.isISOControl() }) return null
        return value.takeIf(phrases::contains)
    }

    /**
     * Socket timeouts are InterruptedIOExceptions and map to TIMEOUT, while every other
     * IOException maps to NETWORK.
     */
    fun failure(error: IOException): String =
        if (error is InterruptedIOException) TIMEOUT else NETWORK

    fun message(status: Int, json: JSONObject = JSONObject()): String =
        when (label(json, arrayOf("error_code", "code"), "")) {
            "CLIENT_TOO_OLD" -> "Perbarui aplikasi untuk melanjutkan layanan perusahaan."
            "TASK_CONFLICT" -> "Jadwal tugas berbenturan. Periksa rincian bentrok sebelum melanjutkan."
            "KTP_REJECTED" -> "Verifikasi KTP belum berhasil. Periksa data dan foto KTP."
            "MODULE_DISABLED", "ROLE_NOT_ALLOWED", "SUBSCRIPTION_EXPIRED",
            "COMPANY_DISABLED", "FORBIDDEN" ->
                "Akses layanan berubah. Muat ulang layanan perusahaan."
            "VALIDATION_FAILED" -> safePesan(json) ?: "Periksa kembali data yang dikirim."
            else -> when (status) {
                // 501, 503 and 504 are matched before the 500-and-up range, so they keep their own
                // messages, while 502 gets the generic server message.
                0 -> NETWORK
                401 -> "Sesi berakhir atau data login tidak sesuai. Silakan masuk kembali."
                403 -> "Akses atau verifikasi belum disetujui."
                404, 501 -> "Layanan ini belum tersedia. Silakan hubungi admin organisasi."
                405 -> "Permintaan aplikasi belum sesuai dengan layanan. Kode: METHOD_NOT_ALLOWED. Laporkan versi aplikasi kepada admin."
                408, 504 -> TIMEOUT
                422 -> safePesan(json) ?: FACE
                429 -> "Terlalu banyak percobaan. Tunggu beberapa menit sebelum mencoba lagi."
                503 -> "Layanan sedang sibuk. Tunggu sebelum mencoba lagi."
                in 500..Int.MAX_VALUE -> "Layanan sedang bermasalah. Coba lagi nanti."
                else -> safePesan(json) ?: "Permintaan belum berhasil. Periksa data dan coba lagi."
            }
        }

    /** Judul aman, paling banyak dua alasan penolakan foto, lalu instruksi sesuai kode. */
    fun face(json: JSONObject, fallback: String): String {
        // An unrecognised code leaves instruction null, so no instruction line is added.
        val instruction = when (label(json, arrayOf("error_code", "code"), "")) {
            "foto_ditolak" -> "Ambil ulang dan kirim kembali kedua foto."
            "ringkas_tidak_sah" -> "Format foto ditolak. Jangan kirim ulang otomatis; laporkan ke admin."
            "foto_berulang" ->
                "Ambil ulang kedua foto; kedipkan mata atau gerakkan kepala sedikit di antara jepretan."
            "foto_tidak_sah" -> "Format foto ditolak. Jangan kirim ulang otomatis; laporkan ke admin."
            else -> null
        }
        val poseNames = setOf("lurus", "senyum")
        // Only the first two array slots are read, and a non-object slot still uses one of them.
        // For example, a string followed by two objects yields just one reason.
        val reasons = json.optJSONArray("rejected")?.let { rejected ->
            (0 until minOf(rejected.length(), 2)).mapNotNull { index ->
                val row = rejected.optJSONObject(index) ?: return@mapNotNull null
                // A pose outside the set becomes "Foto", and a reason outside the three allowed
                // texts becomes "ditolak".
                val pose = (row.opt("pose") as? String)?.takeIf(poseNames::contains) ?: "Foto"
                val reason = when (row.opt("alasan") as? String) {
                    "buram", "wajah tidak terdeteksi", "foto berulang" ->
                        row.opt("alasan") as String
                    else -> "ditolak"
                }
                "$pose: $reason"
            }
        }.orEmpty()

        // Collects what message returns for these statuses with an empty body, plus TIMEOUT. The
        // caller's fallback is shown only when it is one of these fixed texts.
        val statusMessages = listOf(
            0, 400, 401, 403, 404, 405, 408, 422, 429, 500, 501, 503, 504,
        ).map(::message).toSet() + TIMEOUT
        val safeServerMessage = safePesan(json)
        // The order of precedence is a matching server phrase, then an accepted fallback, then
        // FACE.
        val baseMessage = safeServerMessage
            ?: fallback.takeIf { it in statusMessages }
            ?: FACE
        // Lines are joined with newlines and the whole result is cut to 480 characters.
        return buildList {
            add(baseMessage)
            addAll(reasons)
            instruction?.let(::add)
        }.joinToString("\n").take(480)
    }
}
