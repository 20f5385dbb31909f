package id.fenrorel.app

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONException
import org.json.JSONObject

/**
 * Jam server koperasi beserta zona, label, offset, dan tanggal buku.
 *
 * Jam berjalan antar-fetch dihitung dari [serverUtc] ditambah waktu elapsed
 * sejak jawaban diterima, bukan dari jam dinding HP.
 */
data class KspWaktu(
    val serverUtc: Instant,
    val zona: String,
    val label: String,
    val offset: ZoneOffset,
    val tanggalBuku: String,        // yyyy-MM-dd
    val backdateMaksHari: Int,
    val terkunciSampai: String?,    // tampil mentah
    val diterimaMs: Long,           // waktu elapsed saat jawaban masuk
) {
    /** Jam sekarang: jam server + lamanya elapsed sejak [diterimaMs] (tak pernah mundur). */
    fun sekarang(nowElapsedMs: Long): Instant =
        serverUtc.plusMillis((nowElapsedMs - diterimaMs).coerceAtLeast(0))

    /** "15 Jul 2026 07:00 WIB" — jam diformat pada offset zona koperasi. */
    fun tampil(t: Instant): String {
        val l = t.atOffset(offset)
        // monthValue runs 1–12, so subtract one to index BULAN.
        val bulan = BULAN[l.monthValue - 1]
        // 24-hour and zero-padded, so 7:05 becomes 07:05.
        val jam = "%02d:%02d".format(l.hour, l.minute)
        return "${l.dayOfMonth} $bulan ${l.year} $jam $label"
    }

    /** Timestamp mentah server ("2026-07-16T00:31:20+07:00") → tampil. null/kosong → "—"; gagal parse → teks apa adanya. */
    fun tampil(teks: String?): String? {
        if (teks.isNullOrBlank()) return "—"
        val t = runCatching { OffsetDateTime.parse(teks).toInstant() }.getOrNull() ?: return teks
        return tampil(t)
    }

    companion object {
        val BULAN = listOf("Jan", "Feb", "Mar", "Apr", "Mei", "Jun",
                           "Jul", "Agu", "Sep", "Okt", "Nov", "Des")

        // Zona yang diterima beserta labelnya.
        private val ZONA = mapOf(
            "Asia/Jakarta" to "WIB", "Asia/Makassar" to "WITA", "Asia/Jayapura" to "WIT")
        /**
         * Checks shape only, so 2026-13-40 still passes here.
         */
        private val TGL = Regex("""^\d{4}-\d{2}-\d{2}$""")

        @Throws(JSONException::class)
        fun parse(j: JSONObject, diterimaMs: Long): KspWaktu {
            // Only an explicit false rejects; a missing "ok" passes. require throws
            // IllegalArgumentException, which @Throws does not list.
            require(j.opt("ok") != false) { "Jawaban waktu tidak sah." }
            // Jawaban bisa berupa amplop {"item": {...}} atau objek langsung.
            val p = j.optJSONObject("item") ?: j
            val utc = p.getString("server_utc")
            // Checked before Instant.parse, so timestamps carrying an offset are rejected rather
            // than converted.
            require(utc.endsWith("Z")) { "server_utc harus UTC (…Z)." }
            val zona = p.getString("zona")
            require(zona in ZONA) { "Zona koperasi tidak dikenal." }
            // ZoneOffset.of throws DateTimeException on malformed text such as a zone ID.
            val offset = ZoneOffset.of(p.getString("offset"))
            // Label yang tak dikenal diganti label bawaan zona.
            val label = p.optString("label").takeIf { it in ZONA.values } ?: ZONA.getValue(zona)
            val tanggalBuku = p.getString("tanggal_buku")
            require(TGL.matches(tanggalBuku)) { "tanggal_buku tidak sah." }
            // A missing backdate_maks_hari defaults to 0, and negative values clamp to 0.
            return KspWaktu(
                serverUtc = Instant.parse(utc),
                zona = zona,
                label = label,
                offset = offset,
                tanggalBuku = tanggalBuku,
                backdateMaksHari = p.optInt("backdate_maks_hari", 0).coerceAtLeast(0),
                // null atau kosong dianggap tidak terkunci.
                terkunciSampai = if (p.isNull("terkunci_sampai")) null
                    else p.optString("terkunci_sampai").ifBlank { null },
                diterimaMs = diterimaMs,
            )
        }
    }
}
