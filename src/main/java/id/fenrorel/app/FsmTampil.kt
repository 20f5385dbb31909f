package id.fenrorel.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Murni tampilan — tanpa jaringan:
 * progres checklist, bentuk radar, format bintang/jam, alasan revisi, label SLA,
 * pesan "lengkapi", plus urutan tugas & tahap stepper untuk daftar.
 */
object FsmTampil {

    /** Label urut pipeline kerja teknisi (indeks = hasil [tahap]). */
    val TAHAP = listOf("Ditugaskan", "Perjalanan", "Check-in", "Kerja & BAST", "Verifikasi")

    /**
     * In urut, unknown or empty priority ranks 3, after P3. Tickets without SLA sort after those
     * with one, and negative (overdue) SLAs come first.
     */
    private val PRIORITAS = mapOf("P1" to 0, "P2" to 1, "P3" to 2)

    /** Tugas AKTIF di atas histori, lalu prioritas P1–P3, lalu sisa SLA paling mepet. */
    fun urut(items: List<FsmTicket>): List<FsmTicket> =
        items.sortedWith(
            compareBy<FsmTicket> { if (it.status in FsmContract.ACTIVE) 0 else 1 }
                .thenBy { PRIORITAS[prioritas(it)] ?: 3 }
                .thenBy { it.slaRemainingSeconds == null }
                .thenBy { it.slaRemainingSeconds ?: 0L }
                .thenByDescending { it.id },
        )

    /** Prioritas baku P1–P3; "" bila server tak mengirim prioritas terstruktur. */
    fun prioritas(t: FsmTicket): String {
        val p = t.priority.trim().uppercase(Locale.ROOT)
        if (p in PRIORITAS) return p
        // Falls back to the free-text label. Word boundaries make "Prioritas P2" give "P2" but
        // "P12" give nothing.
        return Regex("\\bP([123])\\b").find(t.priorityLabel.uppercase(Locale.ROOT))
            ?.let { "P" + it.groupValues[1] } ?: ""
    }

    /** SLA tinggal < 30 menit → kritis. */
    fun slaKritis(sec: Long?): Boolean = sec != null && sec < 1800

    /** Index tahap pipeline dari status + adanya check-in menunggu; -1 = status tak dikenal. */
    fun tahap(d: FsmDetail): Int {
        val punyaMenunggu = d.checkins.any { it.state == "pending" }
        // "resolved" returns 5, which equals TAHAP.size and has no label.
        return when (d.ticket.status) {
            "assigned" -> 0
            "en_route" -> if (punyaMenunggu) 2 else 1
            "onsite_working", "revision_required", "escalated" -> 3
            "awaiting_verification" -> 4
            "resolved" -> 5
            else -> -1
        }
    }

    /**
     * Alasan saat verify reject, dari audit server.
     * Tanpa reason → null.
     */
    fun alasanRevisi(d: FsmDetail): String? {
        val rej = d.audit.firstOrNull {
            it.afterStatus == "revision_required" && it.action.endsWith("_verify_reject")
        } ?: return null
        // Malformed metadata or a non-string reason yields null instead of throwing.
        val reason = runCatching { JSONObject(rej.metadata) }.getOrNull()
            ?.opt("reason") as? String ?: return null
        return reason.trim().take(500).takeIf { it.isNotBlank() }
    }

    /** Jumlah item checklist selesai dan jumlah seluruh item. */
    fun progres(items: List<FsmChecklistItem>): Pair<Int, Int> =
        items.count { it.selesai } to items.size

    // ===== Check-in: rencana per-metode =====

    /** Bentuk tombol/layar gerbang check-in berdasar meta rencana. */
    fun rencanaCheckin(meta: JSONObject?): FsmRencanaCheckin {
        // Options are read from options.checkin, or from the top-level meta if it has
        // gps/swafoto/aturan keys. With neither, or null meta, both methods default to true.
        val ck = meta?.optJSONObject("options")?.optJSONObject("checkin")
            ?: meta?.takeIf { it.has("gps") || it.has("swafoto") || it.has("aturan") }
        // bool() returns null for unrecognised values such as "yes", so the true default applies.
        // "", "0" and 0 count as false.
        var gps = ck?.let { it.opt("gps").bool() } ?: true
        var foto = ck?.let { it.opt("swafoto").bool() } ?: true
        // At least one check-in method must stay on: if config disables both GPS and selfie, both
        // are forced back on, giving "wajib"/"wajib".
        if (!gps && !foto) { gps = true; foto = true }
        return when {
            gps && foto -> {
                // "salah_satu" (either method) is honoured only when both GPS and selfie are
                // enabled.
                if (ck?.optString("aturan") == "salah_satu")
                    FsmRencanaCheckin("salah_satu", "salah_satu")
                else FsmRencanaCheckin("wajib", "wajib")
            }
            gps -> FsmRencanaCheckin("wajib", "tidak")
            else -> FsmRencanaCheckin("opsional", "wajib")
        }
    }

    private fun Any?.bool(): Boolean? = when (this) {
        null, JSONObject.NULL -> null
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> when (this.trim().lowercase(Locale.ROOT)) {
            "1", "true" -> true
            "0", "false", "" -> false
            else -> null
        }
        else -> null
    }

    // ===== Check-in: radar =====

    /** Teks baris radar. */
    fun radarTeks(jarakM: Int, radiusM: Int): String =
        "${fmt(jarakM)} m dari titik · radius ${fmt(radiusM)} m"

    /**
     * id-ID groups with a period: 1500 → "1.500".
     */
    private fun fmt(n: Int): String =
        String.format(Locale.forLanguageTag("id-ID"), "%,d", n)

    // ===== Penilaian kepuasan =====

    /** Label bintang. */
    fun labelBintang(n: Int): String = when (n) {
        1 -> "1 – Sangat tidak puas"
        2 -> "2 – Tidak puas"
        3 -> "3 – Cukup"
        4 -> "4 – Puas"
        5 -> "5 – Sangat puas"
        else -> ""
    }

    // ===== Jam =====

    /** "HH.mm" pada zona yang diberikan. */
    fun waktuData(ms: Long, zona: TimeZone): String =
        SimpleDateFormat("HH.mm", Locale.ROOT).apply { timeZone = zona }.format(Date(ms))

    // ===== Update status: pesan kurang =====

    /** Pesan "Lengkapi: a, b" tanpa duplikat; null bila kosong. */
    fun lengkapi(kurang: List<String>): String? {
        val k = kurang.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        return if (k.isEmpty()) null else "Lengkapi: " + k.joinToString(", ")
    }

    /** Judul kartu: venue (list_site.name) jika ada, lalu judul, lalu nomor tiket. */
    fun judulKartu(t: FsmTicket): String =
        t.listSite?.name?.trim()?.takeIf { it.isNotBlank() } ?: t.title.ifBlank { t.number }

    /** Alamat venue dari payload list; null = tak ada data lokasi. */
    fun alamatKartu(t: FsmTicket): String? {
        val s = t.listSite ?: return null
        return listOf(s.address, s.city).map { it.trim() }.filter { it.isNotEmpty() }
            .joinToString(", ").takeIf { it.isNotBlank() }
    }

    /** "Sisa SLA 2 j 15 m" / "SLA lewat 5 m" dari sisa detik; null bila tak ada SLA. */
    fun sisaSla(sec: Long?): String? {
        if (sec == null) return null
        return if (sec < 0) "SLA lewat ${durasi(-sec)}" else "Sisa SLA ${durasi(sec)}"
    }

    private fun durasi(sec: Long): String {
        // Seconds are floored: 8100 → 135 m → "2 j 15 m"; 59 → "0 m".
        val m = sec / 60
        return if (m / 60 > 0) "${m / 60} j ${m % 60} m" else "$m m"
    }
}
