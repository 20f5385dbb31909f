package id.fenrorel.app

import java.net.URLEncoder
import org.json.JSONObject

/** Permintaan & pemetaan pencarian anggota. */
object KspCari {
    /** Jalur pencarian untuk kata kunci, atau null jika panjangnya di luar 2..60 karakter. */
    fun path(q: String): String? {
        val s = q.trim()
        // Length is checked after trimming, so " a " (1 char) yields null.
        if (s.length < 2 || s.length > 60) return null
        // UTF-8 encoding turns spaces into '+'.
        return "/cari/anggota?q=" + URLEncoder.encode(s, "UTF-8")
    }

    /** items -> maksimal 10 kartu. */
    fun parse(j: JSONObject): List<KspCariAnggota> = items(body(j), "items").take(10).map {
        // A missing nama shows "-". Other missing strings become empty.
        KspCariAnggota(
            KspContract.integer(it, "id", 1L), s(it, "nama") ?: "-", s(it, "member_no") ?: "",
            s(it, "hp_samar") ?: "", s(it, "wilayah") ?: "",
            s(it, "alamat_singkat") ?: "", s(it, "status") ?: "")
    }
}
