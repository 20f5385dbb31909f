/*
 * Pure, Android-free screen rules for a technician's ISP ticket. They turn ticket actions into
 * buttons, map network-check data to a view state, decide whether location tracking runs, and turn
 * request failures into a message, a customer-point prompt or a countdown. Tap carries a
 * per-request key: a resend reuses the key, while a set-point retry or an automatic retry gets a
 * new one. The remaining helpers validate closing and revisit forms and tidy dates, timelines,
 * photo paths, phone numbers and image sizes without shared state.
 */
package id.fenrorel.app

import java.time.Instant
import java.time.LocalDate
import java.util.UUID

/** Aturan layar ISP yang tidak bergantung pada Android. */
object IspFlow {
    /**
     * Minimum trimmed length of a revisit reason, checked by revisitReady.
     */
    const val REVISIT_MIN = 5
    /**
     * Fallback wait in seconds, used when neither the failure detail nor the rules give a positive
     * value.
     */
    const val DEFAULT_SECOND_FIX = 20
    const val OFFLINE = "Tidak tersambung. Coba lagi."
    const val EMPTY_DAY = "Tidak ada kunjungan pada tanggal ini."
    const val SET_POINT_TITLE = "Tetapkan titik pelanggan dari posisi saya?"
    const val PHOTO_MAX_EDGE = 1600
    const val PHOTO_QUALITY = 80
    const val NETWORK_CHECK_TIMEOUT_SECONDS = 60
    const val FORM_CLOSE = "close"
    const val FORM_REVISIT = "revisit"

    /**
     * form is FORM_CLOSE, FORM_REVISIT or null; fixRequired is false only for the network-check
     * action.
     */
    data class Button(
        val key: String,
        val label: String,
        val enabled: Boolean,
        val reason: String?,
        val form: String?,
        val fixRequired: Boolean,
    )

    // Tombol aktif hanya bila aksi dikenal, diizinkan tiket, tidak sedang sibuk, dan tiket milik sendiri.
    fun buttons(t: IspTicket, busy: Boolean): List<Button> = t.actions.map { a ->
        val known = a.key in IspTeknisiContract.ACTIONS
        /**
         * A blank label falls back to the key, and a blank reason becomes null.
         */
        Button(
            a.key,
            a.label.ifBlank { a.key },
            a.enabled && known && !busy && t.mine,
            a.reason?.takeIf(String::isNotBlank),
            formFor(a.key),
            fixRequired(a.key),
        )
    }

    fun formFor(key: String) = when (key) { "tutup" -> FORM_CLOSE; "kunjungan-ulang" -> FORM_REVISIT; else -> null }
    fun fixRequired(key: String) = key != "cek-jaringan"

    sealed class NetView {
        object None : NetView()
        data class Neutral(val text: String, val notes: List<String>) : NetView()
        data class Passed(val text: String, val notes: List<String>) : NetView()
        data class Failed(val text: String, val notes: List<String>) : NetView()
    }

    /**
     * Available with passed null yields Neutral; when unavailable the result is Neutral whatever
     * passed holds.
     */
    fun network(n: IspNetworkCheck?): NetView = n?.let {
        val msg = it.text.ifBlank { if (it.available) "Cek jaringan selesai." else "Jaringan pelanggan tidak dapat dicek." }
        val notes = it.notes.filter(String::isNotBlank)
        when {
            !it.available -> NetView.Neutral(msg, notes)
            it.passed == true -> NetView.Passed(msg, notes)
            it.passed == false -> NetView.Failed(msg, notes)
            else -> NetView.Neutral(msg, notes)
        }
    } ?: NetView.None

    // Panel jaringan tampil saat status tiba/dikerjakan atau tiket menawarkan cek jaringan.
    fun networkVisible(t: IspTicket) = t.status == "tiba" || t.status == "dikerjakan" || t.actions.any { it.key == "cek-jaringan" }

    // Mengembalikan id tugas pelacakan dan apakah titik posisi perlu dikirim.
    fun track(action: String?, t: IspTicket): Pair<Long, Boolean>? {
        if (!t.mine) return null
        // Prefers a positive tracking task id, then a positive visit task id; with neither there
        // is nothing to track.
        val id = t.tracking?.taskId?.takeIf { it > 0 } ?: t.visitTaskId?.takeIf { it > 0 } ?: return null
        val send = t.tracking?.sendPoints == true
        return when {
            // Close and revisit stop sending points; with sendPoints off and no tracking object
            // the result is null even if a visit id exists.
            action == "tutup" || action == "kunjungan-ulang" -> id to false
            !send -> if (t.tracking == null) null else id to false
            // Example: status "tiba" with sendPoints true gives (id, true).
            action == "berangkat" || t.status in setOf("berangkat", "tiba", "dikerjakan") -> id to true
            else -> null
        }
    }

    // Hasil yang ditampilkan layar setelah permintaan gagal.
    sealed class Outcome {
        data class Message(val text: String, val reload: Boolean = false) : Outcome()
        data class AskSetPoint(val text: String) : Outcome()
        data class Countdown(val seconds: Int, val auto: Boolean, val text: String) : Outcome()
    }

    fun onFailure(f: IspFailure, autoUsed: Boolean, setPointSent: Boolean, rulesSecondFix: Int?): Outcome {
        // Status 0 means no response arrived, so it is checked before any error code.
        if (f.status == 0) return Outcome.Message(OFFLINE)
        val text = f.message.ifBlank { "Permintaan belum berhasil. Coba lagi." }
        return when {
            // WRONG_STATE wins over every other flag and asks the screen to reload the ticket.
            f.code == "WRONG_STATE" -> Outcome.Message(text, true)
            // The point prompt is offered once per tap chain; after the point is sent, the failure
            // falls through to the countdown or message.
            f.needsCustomerPoint && !setPointSent -> Outcome.AskSetPoint(text)
            // The countdown auto-resends only if this chain has not already used its automatic
            // resend.
            f.waitSecondFix -> Outcome.Countdown(waitSeconds(f.waitSeconds, rulesSecondFix), !autoUsed, text)
            else -> Outcome.Message(text)
        }
    }

    // Jeda dari detail galat didahulukan, lalu aturan, lalu bawaan; dibatasi 1–600 detik.
    fun waitSeconds(detail: Int?, rules: Int?) = (detail?.takeIf { it > 0 } ?: rules?.takeIf { it > 0 } ?: DEFAULT_SECOND_FIX).coerceIn(1, 600)
    /**
     * A negative remaining value is shown as 0.
     */
    fun countdownLabel(label: String, remaining: Int) = "$label (${remaining.coerceAtLeast(0)} dtk)"

    fun newKey(): String = UUID.randomUUID().toString()

    // Satu ketukan aksi; kunci baru berarti permintaan baru, resend memakai kunci yang sama.
    class Tap(val action: String, val setPoint: Boolean = false, val auto: Boolean = false, val key: String = newKey(), val autoUsed: Boolean = auto) {
        // Keeps autoUsed, so a later failure cannot start a second automatic resend.
        fun withSetPoint() = Tap(action, true, false, newKey(), autoUsed)
        fun autoResend() = Tap(action, false, true, newKey(), true)
        // Same key, so the server can recognise a repeat of the same request.
        fun resend() = Tap(action, setPoint, auto, key, autoUsed)
    }

    fun showOntSn(t: IspTicket) = t.type == "ganti_ont" || t.type == "pasang"
    fun ontSnRequired(t: IspTicket) = t.type == "ganti_ont"
    fun photoMin(t: IspTicket) = t.photosMin.coerceAtLeast(0)
    /**
     * Example: photosMin 3 and photosMax 0 give a maximum of 3; both 0 give 1.
     */
    fun photoMax(t: IspTicket) = t.photosMax.coerceAtLeast(photoMin(t)).coerceAtLeast(1)

    /**
     * Returns user-facing reasons in a fixed order; an empty list means the ticket can be closed.
     * Only the ticket's own checklist keys count, so extra keys in checked are ignored.
     */
    fun closeMissing(t: IspTicket, checked: Set<String>, photos: Int, ontSn: String, preparing: Boolean): List<String> {
        val r = mutableListOf<String>()
        val missing = t.checklist.count { it.key !in checked }
        if (missing > 0) r += "Centang semua daftar periksa ($missing belum)."
        val min = photoMin(t)
        val max = photoMax(t)
        if (photos < min) r += "Tambahkan foto minimal $min (baru $photos)."
        if (photos > max) r += "Foto maksimal $max."
        if (ontSnRequired(t) && ontSn.isBlank()) r += "Isi SN ONT baru."
        if (preparing) r += "Tunggu foto selesai disiapkan."
        return r
    }

    fun closeReady(t: IspTicket, checked: Set<String>, photos: Int, ontSn: String, preparing: Boolean) =
        closeMissing(t, checked, photos, ontSn, preparing).isEmpty()
    /**
     * Whitespace is trimmed first, so "  ab  " counts as length 2 and fails.
     */
    fun revisitReady(reason: String, preparing: Boolean = false) = reason.trim().length >= REVISIT_MIN && !preparing

    // Nada warna untuk status SLA.
    fun slaTone(state: String?) = when (state) {
        "selesai_lewat", "lewat" -> "bad"
        "hampir" -> "warn"
        "selesai_tepat", "aman" -> "ok"
        else -> "neutral"
    }

    /**
     * If only end is missing, start is shown alone; if start is missing, the placeholder is shown.
     */
    fun timeRange(start: String?, end: String?): String =
        if (start.isNullOrBlank() || end.isNullOrBlank()) start.orEmpty().ifBlank { "Jam belum diatur" } else "$start–$end"

    /**
     * LocalDate.parse throws DateTimeParseException on input that is not ISO yyyy-MM-dd.
     */
    fun shift(date: String, days: Long) = LocalDate.parse(date).plusDays(days).toString()
    /**
     * Returns the input itself or null; the length check rejects signed years beyond four digits,
     * which the parser would accept.
     */
    fun validDate(date: String?) = date?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess && it.length == 10 }
    // Terbaru dulu; waktu yang tak terbaca ke akhir, dan waktu yang sama mempertahankan urutan asal.
    fun timeline(items: List<IspTimelineEntry>) = items
        .withIndex()
        .sortedWith(compareByDescending<IndexedValue<IspTimelineEntry>> { parseInstant(it.value.at) ?: Instant.MIN }
            .thenBy { it.index })
        .map(IndexedValue<IspTimelineEntry>::value)

    /**
     * A null or malformed value gives null, which timeline sorts as Instant.MIN.
     */
    private fun parseInstant(value: String?) = runCatching { Instant.parse(value) }.getOrNull()

    private const val PHOTO_THUMB_PARAM = "w=240"
    private val PHOTO = Regex("^/api/v1/tiket/[1-9][0-9]*/foto/[1-9][0-9]*$")

    // Miniatur hanya untuk path foto tiket yang sah; query asli dibuang.
    fun thumbPath(url: String): String? {
        // Example: "/api/v1/tiket/12/foto/3?x=1" becomes "/api/v1/tiket/12/foto/3?w=240"; absolute
        // URLs and zero ids fail the anchored pattern.
        val base = url.substringBefore('?')
        return base.takeIf { PHOTO.matches(it) }?.let { "$base?$PHOTO_THUMB_PARAM" }
    }

    fun navigateUrl(t: IspTicket): String? =
        t.location?.navigateUrl?.trim()?.takeIf { it.startsWith("https://") }

    // Hanya digit dan '+' yang disimpan; nomor dengan kurang dari enam digit ditolak.
    fun dialNumber(phone: String?): String? {
        // Example: "(021) 555-12" becomes "02155512", which has eight digits and is kept.
        val normalized = phone?.filter { it.isDigit() || it == '+' } ?: return null
        return normalized.takeIf { n -> n.count(Char::isDigit) >= 6 }
    }
    /**
     * Scales proportionally so the longer edge is at most max and never enlarges. Example:
     * 4000×3000 gives s = 0.4, which yields 1600×1200. Non-positive sizes throw
     * IllegalArgumentException.
     */
    fun scaledSize(w: Int, h: Int, max: Int = PHOTO_MAX_EDGE): Pair<Int, Int> {
        require(w > 0 && h > 0)
        val s = (max.toDouble() / maxOf(w, h)).coerceAtMost(1.0)
        return (w * s).toInt().coerceAtLeast(1) to (h * s).toInt().coerceAtLeast(1)
    }

    // Fix lokasi dianggap segar bila umurnya dalam batas dan akurasinya angka hingga yang tidak negatif.
    fun freshFix(ageMillis: Long, accuracy: Float?, maxAgeMillis: Long = 30_000) =
        ageMillis in 0..maxAgeMillis && accuracy != null && accuracy.isFinite() && accuracy >= 0f
}
