/*
 * Checks a video against the server's OvertimePolicy and returns an Indonesian error message, or
 * null when the video passes. checkBeforeRead covers enablement, MIME type and any reported size.
 * checkDuration covers the measured length, and checkCopied covers the byte count actually copied.
 */
package id.fenrorel.app

import java.util.Locale

object OvertimeVideoRules {
    const val TOLERANCE_MS = 500L

    fun limits(p: OvertimePolicy) =
        "Batas server: maksimal ${p.videoMaxSeconds} detik dan ${OvertimeSize.text(p.maxVideoBytes)} per video."

    /**
     * Drops parameters after ';', then trims and lowercases, so "Video/MP4; codecs=x" becomes
     * "video/mp4". A null or blank input gives null.
     */
    fun normalizeMime(raw: String?) = raw?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

    fun checkBeforeRead(p: OvertimePolicy, mime: String?, size: Long?): String? {
        if (!p.videoEnabled) return "Video belum didukung server untuk lampiran lembur."
        val type = normalizeMime(mime)
        if (type == null || type !in p.videoMimes) {
            return "Format video tidak diizinkan server. Gunakan ${p.videoMimes.joinToString { it.substringAfter('/').uppercase(Locale.ROOT) }}. ${limits(p)}"
        }
        // A null size counts as unknown and passes here. checkCopied can test the real byte count.
        if (size != null && size <= 0L) return "Video kosong atau tidak dapat dibaca."
        if (size != null && size > p.maxVideoBytes) return "Video terlalu besar (${OvertimeSize.text(size)}). ${limits(p)}"
        return null
    }

    fun checkDuration(p: OvertimePolicy, durationMs: Long?): String? {
        if (durationMs == null || durationMs <= 0) return "Durasi video tidak dapat dibaca. Pilih video lain. ${limits(p)}"
        // Allows 500 ms of slack, so a 60-second limit accepts up to 60,500 ms.
        if (durationMs > p.videoMaxSeconds * 1_000L + TOLERANCE_MS) {
            return "Video ${OvertimeDuration.text(durationMs)} melebihi batas durasi. ${limits(p)}"
        }
        return null
    }

    fun checkCopied(p: OvertimePolicy, copied: Long): String? = when {
        copied <= 0L -> "Video kosong atau tidak dapat dibaca."
        copied > p.maxVideoBytes -> "Video terlalu besar. ${limits(p)}"
        else -> null
    }
}
