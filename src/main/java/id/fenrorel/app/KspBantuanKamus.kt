package id.fenrorel.app

/** Teks bantuan kolom input per label Indonesia. Prioritas: 1) peta langsung di
 *  KspBantuanData (KHUSUS, LABEL_APK -> NAME, TEKS); 2) cadangan berpola sederhana. */
object KspBantuanKamus {

    private const val RP = " dalam rupiah, ditulis Rp1.234.567,89."
    private const val BPS = " Basis poin: 100 = 1%, jadi 150 = 1,5%."

    /**
     * Lowercases, drops '*', ':' and '?', and collapses whitespace, so "Jumlah  Pinjaman*:"
     * becomes "jumlah pinjaman".
     */
    fun normal(label: String): String =
        label.lowercase().replace(Regex("[*:?]"), "").replace(Regex("\\s+"), " ").trim()

    /** Buang penjelasan dalam kurung agar label "Nama tabungan (jenis produk simpanan)"
     *  tetap cocok dengan kunci kamus yang singkat. */
    fun tanpaKurung(s: String): String =
        s.replace(Regex("\\s*\\([^)]*\\)"), "").replace(Regex("\\s+"), " ").trim()

    /** Terjemahan langsung dari peta: KHUSUS > LABEL_APK -> NAME > TEKS. */
    fun langsung(label: String): String? {
        val n = normal(label)
        val t = tanpaKurung(n)
        // The full key is tried before the one without parentheses, and the first non-null map hit
        // wins.
        return listOf(n, t).firstNotNullOfOrNull { key ->
            KspBantuanData.KHUSUS[key]
                ?: KspBantuanData.LABEL_APK[key]?.let { KspBantuanData.NAME[it] }
                ?: KspBantuanData.TEKS[key]
        }
    }

    /** Cek apakah label punya teks bantuan langsung dari peta. */
    fun ada(label: String): Boolean = langsung(label) != null

    fun teks(label: String): String {
        langsung(label)?.let { return it }
        val t = tanpaKurung(normal(label))
        // The shown name keeps its original case and loses only a trailing '*' or ':'. A blank
        // label falls back to "Kolom".
        val nama = label.replace(Regex("\\s+"), " ").replace(Regex("[*:]\\s*$"), "").trim()
            .ifEmpty { "Kolom" }
        // The first matching branch wins, so order matters. "tanggal bayar bunga" gets the rupiah
        // text because "bunga" is checked before "tanggal".
        return when {
            // Either the Unicode minus or a hyphen may lead a denomination like "rp 50.000".
            Regex("^[−-]?rp ?\\d").containsMatchIn(t) -> "Pecahan $nama: jumlah lembar/keping dikali nilai pecahan."
            Regex("basis poin|\\bbps\\b").containsMatchIn(t) -> "$nama.$BPS"
            Regex("rupiah|\\bjumlah\\b|nominal|saldo|biaya|harga|kas\\b|plafon|pokok|bunga|denda|total|nilai|uang").containsMatchIn(t) -> "$nama$RP"
            Regex("tanggal|jatuh tempo|waktu|^dibuat|diperbarui|sampai|mulai").containsMatchIn(t) -> "$nama: tanggal (WIB)."
            Regex("^id\\b|nomor|^no\\b").containsMatchIn(t) -> "$nama: nomor pengenal data."
            Regex("status").containsMatchIn(t) -> "$nama: keadaan data saat ini."
            Regex("catatan|alasan|keterangan").containsMatchIn(t) -> "$nama: teks singkat penjelasan."
            else -> "$nama: isi sesuai data anggota atau transaksi."
        }
    }
}
