package id.fenrorel.app

import org.json.JSONObject
import java.net.URI

/**
 * Alur aktivasi/reset sandi di halaman web (/atur-ulang-sandi): membaca
 * tautan, CSRF dan nama pengguna dari halaman, memeriksa isian sandi,
 * dan menyusun pesan hasil simpan.
 */
object KspAktivasi {
    /** Bentuk token: 64 karakter heksadesimal huruf kecil. */
    private val TOKEN = Regex("^[a-f0-9]{64}$")

    /** Lokasi halaman reset pada origin tepercaya. */
    const val PATH = "/atur-ulang-sandi"

    data class Tautan(val token: String, val undangan: Boolean)

    /**
     * Ambil (t, undangan) bila [raw] berarah ke origin tepercaya sesuai
     * pola tautan halaman reset, atau null bila tautan tak dikenali --
     * jangan pernah membuka tautan mentah. Pemisahan query dilakukan
     * dari rawQuery, tanpa desoding.
     */
    fun tautan(raw: String?, origin: String): Tautan? {
        if (raw.isNullOrBlank()) return null
        val u = runCatching { URI(raw) }.getOrNull() ?: return null
        val asal = runCatching { URI(origin) }.getOrNull() ?: return null
        if (u.scheme != "https" || u.host == null) return null
        if (!u.host.equals(asal.host, true)) return null
        if (port(u) != port(asal)) return null
        if (u.rawUserInfo != null) return null
        if (u.rawPath != PATH) return null
        val query = u.rawQuery.orEmpty().split('&').mapNotNull { p ->
            val i = p.indexOf('=')
            // Pairs with no "=" or an empty name are dropped; values stay percent-encoded, and for
            // a repeated key toMap keeps the last one.
            if (i > 0) p.substring(0, i) to p.substring(i + 1) else null
        }.toMap()
        val token = query["t"] ?: return null
        /**
         * An encoded token fails here, because "%" is not lowercase hex.
         */
        if (!TOKEN.matches(token)) return null
        return Tautan(token, query["undangan"] == "1")
    }

    /** Port efektif; tanpa port berarti 443 (https). */
    private fun port(x: URI): Int = if (x.port < 0) 443 else x.port

    /** CSRF dari meta halaman reset, atau null bila tak ditemukan. */
    fun csrf(html: String): String? =
        Regex("""<meta\s+name="csrf"\s+content="([A-Za-z0-9+/=_-]{16,200})"""")
            .find(html)?.groupValues?.get(1)

    /** Form sandi ada di halaman. */
    fun formAda(html: String): Boolean = html.contains("id=\"fGanti\"")

    /** Nama pengguna dari input username pada halaman, atau null. */
    fun username(html: String): String? =
        Regex("""<input type="text" name="username" value="([^"]{1,190})"""")
            .find(html)?.groupValues?.get(1)
            ?.let { unescape(it) }

    /**
     * Periksa kecocokan & panjang sandi.
     * Error = alasan yang boleh ditampilkan; tak ada token di dalamnya.
     */
    fun periksa(sandi: CharSequence, ulang: CharSequence, username: String?) {
        if (sandi.isEmpty()) throw IllegalArgumentException("Isi kata sandi baru.")
        if (sandi.toString() != ulang.toString())
            throw IllegalArgumentException("Dua isian kata sandi tidak sama.")
        // Length is counted in UTF-8 bytes, not characters: "éééé" is 4 characters but 8 bytes, so
        // it passes the minimum.
        if (sandi.toString().toByteArray(Charsets.UTF_8).size < 8)
            throw IllegalArgumentException("Kata sandi minimal 8 karakter.")
        if (sandi.toString().toByteArray(Charsets.UTF_8).size > 200)
            throw IllegalArgumentException("Kata sandi terlalu panjang.")
        // The comparison ignores case, so "Budi" is rejected for the username "budi".
        if (!username.isNullOrBlank() && sandi.toString().equals(username, true))
            throw IllegalArgumentException("Kata sandi tidak boleh sama dengan username atau email.")
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes the literal text "&lt;" rather than "<".
     */
    private fun unescape(s: String): String = s
        .replace("&quot;", "\"").replace("&#039;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    /**
     * Pesan hasil simpan.
     * 419 = "Sesi halaman kedaluwarsa. Coba lagi.", 429 = "Terlalu
     * banyak percobaan. Tunggu sebentar lalu coba lagi."; selain itu
     * pakai error dari JSON bila ramah untuk ditampilkan.
     */
    fun pesan(status: Int, j: JSONObject?): String = when {
        // A JSON body with ok=true wins over any status code, including 419 and 429.
        j?.optBoolean("ok") == true -> "Kata sandi tersimpan."
        status == 419 -> "Sesi halaman kedaluwarsa. Coba lagi."
        status == 429 -> "Terlalu banyak percobaan. Tunggu sebentar lalu coba lagi."
        else -> j?.optString("error")
            ?.takeIf { it.isNotBlank() && it.length <= 300 }
            ?: "Kata sandi belum dapat disimpan. Periksa sambungan lalu coba lagi."
    }
}
