package id.fenrorel.app

import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

/**
 * Jendela notifikasi KSP: hanya item dengan kind `ksp.*` yang jenisnya
 * dikenal.
 *
 * Per item dapat membawa `loan_id` di target/data, di field top-level,
 * atau di tautan (URL relatif, atau absolut https ke host yang sama
 * dengan origin). Tautan ke host lain diabaikan; aplikasi tidak pernah
 * membuka URL dari notifikasi, hanya memilih [Tujuan].
 */
object KspNotif {
    const val CHANNEL = "cygap_ksp_transaksi"
    const val CHANNEL_NAMA = "Transaksi KSP"

    /** Jenis aliran yang dikenal beserta labelnya. */
    val JENIS = linkedMapOf(
        "setoran" to "Setoran",
        "penarikan" to "Penarikan",
        "pencairan" to "Pencairan pinjaman",
        "angsuran" to "Angsuran",
        "jatuh_tempo" to "Jatuh tempo",
        "keputusan" to "Keputusan pinjaman",
    )

    /** kind `ksp.*` → jenis dikenal; null = bukan aliran KSP terdaftar. */
    fun jenis(kind: String?): String? = kind
        ?.takeIf { it.startsWith("ksp.") }
        ?.removePrefix("ksp.")
        ?.takeIf { it in JENIS }

    fun isKsp(item: JSONObject): Boolean = jenis(item.optString("kind")) != null

    /**
     * loan_id dari salah satu bentuk sumber: objek target/data, field
     * top-level, atau parameter URL tautan (relatif, atau absolut https
     * ke host yang sama dengan origin). Tautan ke host lain diabaikan.
     */
    fun loanId(item: JSONObject, origin: String): Long? {
        // The first positive loan_id wins, checked in target, then data, then the item itself;
        // numbers and numeric strings both count.
        for (obj in listOf(
            item.optJSONObject("target"),
            item.optJSONObject("data"),
            item,
        )) {
            (obj?.opt("loan_id") as? Number)?.toLong()?.takeIf { it > 0 }?.let { return it }
            (obj?.opt("loan_id") as? String)?.toLongOrNull()?.takeIf { it > 0 }?.let { return it }
        }
        val url = (item.opt("url") as? String)?.trim().orEmpty()
        if (url.isEmpty()) return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        if (uri.isAbsolute) {
            val base = runCatching { URI(origin) }.getOrNull() ?: return null
            // Relative links skip this check; absolute ones need https and the origin's host,
            // compared case-insensitively.
            if (uri.scheme != "https" || !uri.host.equals(base.host, ignoreCase = true)) return null
        }
        return query(uri.rawQuery)["loan_id"]?.toLongOrNull()?.takeIf { it > 0 }
    }

    enum class Tujuan { MUTASI, PINJAMAN, KEPUTUSAN, BERANDA, KOLEKTOR }

    /** Tujuan saat notifikasi dibuka, menurut jenis dan ada tidaknya pinjaman. */
    fun tujuan(jenis: String, loan: Long?, kolektor: Boolean): Tujuan = when (jenis) {
        "setoran", "penarikan" -> if (kolektor) Tujuan.KOLEKTOR else Tujuan.MUTASI
        "pencairan", "angsuran", "jatuh_tempo" ->
            if (loan != null) Tujuan.PINJAMAN else Tujuan.BERANDA
        "keputusan" -> if (loan != null) Tujuan.KEPUTUSAN else Tujuan.BERANDA
        else -> Tujuan.BERANDA
    }

    data class Item(
        val jenis: String,
        val judul: String,
        val isi: String,
        val waktu: String?,
        val loanId: Long?,
        val dibaca: Boolean,
    )

    fun daftar(j: JSONObject, origin: String): List<Item> {
        /**
         * Only an explicit false rejects the response; a missing "ok" is accepted.
         */
        if (j.opt("ok") == false) {
            throw IllegalArgumentException("Jawaban notifikasi tidak sah.")
        }
        val out = mutableListOf<Item>()
        records(j, "items").forEach { r ->
            val jn = jenis(r.optString("kind").ifBlank { "ksp.${r.optString("jenis")}" })
                ?: return@forEach
            out += Item(
                jenis = jn,
                judul = r.optString("judul").ifBlank { r.optString("title") }
                    .ifBlank { JENIS.getValue(jn) },
                isi = r.optString("isi").ifBlank { r.optString("body") },
                waktu = listOf("waktu_utc", "dibuat_utc", "dikirim_utc", "created_at")
                    .firstNotNullOfOrNull { k -> r.optString(k).takeIf { it.isNotBlank() } },
                loanId = loanId(r, origin),
                dibaca = r.optBoolean("dibaca", r.has("read_at") && !r.isNull("read_at")),
            )
        }
        /**
         * The cap of 30 applies after unknown types are dropped, keeping response order.
         */
        return out.take(30)
    }

    private fun query(raw: String?): Map<String, String> =
        (raw ?: "").split('&').mapNotNull { p ->
            val i = p.indexOf('=')
            // Pairs with no name are dropped, as are pairs that fail to decode; a repeated name
            // keeps its last value.
            if (i <= 0) return@mapNotNull null
            runCatching {
                URLDecoder.decode(p.substring(0, i), "UTF-8") to
                    URLDecoder.decode(p.substring(i + 1), "UTF-8")
            }.getOrNull()
        }.toMap()
}
