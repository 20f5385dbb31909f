package id.fenrorel.app

import kotlin.math.roundToLong

/**
 * Penguraian niat luring + penghitung nominal rupiah dari teks.
 * Nominal: (a) angka Indonesia berpemisah `.`; (b) desimal dengan koma;
 * (c) bilangan kata Indonesia; (d) singkatan rb/jt.
 */
object KspNiatLokal {
    private val SATUAN = mapOf(
        "nol" to 0L, "satu" to 1L, "se" to 1L, "dua" to 2L, "tiga" to 3L, "empat" to 4L,
        "lima" to 5L, "enam" to 6L, "tujuh" to 7L, "delapan" to 8L, "sembilan" to 9L,
        "sepuluh" to 10L, "sebelas" to 11L, "seratus" to 100L, "seribu" to 1_000L,
        "sejuta" to 1_000_000L,
    )

    /**
     * Rupiah bulat dari teks, atau null jika tidak ada angka. Prioritas: alias
     * rb/jt/ribu/juta (desimal dgn koma ok: 1,5 jt); lalu digit (titik = pemisah
     * ribuan); lalu bilangan kata Indonesia ("lima ratus ribu"). Sen dijatuhkan.
     */
    fun rupiah(teks: String): Long? {
        val t = teks.lowercase().replace("rp", "")
        // rb/jt (desimal ok; "1,5 jt" = 1.5 juta).
        Regex("(\\d+(?:[.,]\\d+)?)\\s*(jt|juta|rb|ribu|k)\\b").find(t)?.let { m ->
            val v = m.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return null
            // "jt" and "juta" start with "j" and scale by a million; "rb", "ribu" and "k" scale by
            // a thousand. In this branch "." is a decimal point too, so "2.5 jt" gives 2,500,000.
            val mult = if (m.groupValues[2].startsWith("j")) 1_000_000 else 1_000
            return (v * mult).roundToLong()
        }
        // Digit; "." = pemisah ribuan Indonesia.
        Regex("\\d{1,3}(?:\\.\\d{3})+|\\d{4,}").find(t)?.let { return it.value.replace(".", "").toLongOrNull() }
        // Bilangan kata Indonesia ("lima ratus ribu" = 500000).
        var total = 0L; var cur = 0L; var any = false
        for (w in t.split(Regex("[^a-z]+"))) {
            val s = SATUAN[w]
            // The bare word "se" skips this branch and matches none of the words below, so it adds
            // nothing.
            if (s != null && w != "se") {
                cur += s; any = true
                // "sejuta" and "seribu" close a group, so "sejuta lima ratus ribu" gives 1,000,000
                // + 500 × 1,000 = 1,500,000.
                if (w == "sejuta" || w == "seribu") { total += cur; cur = 0 }
                continue
            }
            when (w) {
                "belas" -> { cur += 10; any = true }
                "puluh" -> { cur = if (cur % 10 == 0L) cur else cur - cur % 10 + cur % 10 * 10; if (cur == 0L) cur = 10; any = true }
                "ratus" -> { cur = (if (cur == 0L) 1L else cur) * 100; any = true }
                "ribu" -> { total += (if (cur == 0L) 1L else cur) * 1000; cur = 0; any = true }
                "juta" -> { total += (if (cur == 0L) 1L else cur) * 1000000; cur = 0; any = true }
                "bulan", "bln" -> cur = 0
            }
        }
        val sum = total + cur
        // A sum of zero, such as "nol" on its own, yields null.
        return if (any && sum > 0) sum else null
    }

    /**
     * Uraian perintah → [KspNiat] niat + terjemahan BI untuk konfirmasi. Pola kata-kunci,
     * lalu nominal via [rupiah] dan tenor dari pola bulan.
     */
    fun urai(teks: String): KspNiat {
        val t = teks.lowercase()
        fun r(p: String) = Regex(p).containsMatchIn(t)
        // The first match wins, so order matters: "cek angsuran" becomes cek_saldo. Patterns also
        // match inside words, so "simpanan" hits "simpan".
        val niat = when {
            r("saldo|cek|lihat uang") -> "cek_saldo"
            r("angsur|cicil|bayar") -> "bayar_angsuran"
            r("pinjam|utang|kredit") -> "pinjam"
            r("tarik|ambil uang") -> "tarik"
            r("setor|nabung|simpan") -> "setor"
            r("survei|survey") -> "survei"
            r("kunjung|check|datang") -> "kunjungan"
            r("daftar|anggota baru|ktp") -> "daftar_anggota"
            r("bantu|tolong|help") -> "bantuan"
            r("tutup kas") -> "tutup_kas"
            else -> "tidak_tahu"
        }
        val amount = rupiah(t)?.takeIf { it > 0 }
        // Tenor needs digits, so "enam bulan" gives null. Digits are never read as an amount with
        // fewer than four digits unless rb/jt follows, so "12 bulan" adds no amount.
        val tenor = Regex("(\\d{1,3})\\s*(bulan|bln)").find(t)?.groupValues?.get(1)?.toLongOrNull()
        val label = mapOf(
            "cek_saldo" to "Buka saldo", "bayar_angsuran" to "Bayar angsuran",
            "pinjam" to "Ajukan pinjaman", "setor" to "Setor", "tarik" to "Tarik",
            "survei" to "Buka survei pinjaman", "kunjungan" to "Check-in kunjungan",
            "daftar_anggota" to "Foto KTP anggota", "bantuan" to "Bantuan", "tutup_kas" to "Tutup kas",
        )
        val kal = if (niat == "tidak_tahu") "Maaf, belum paham. Coba misalnya \"setor 50 ribu\" atau \"cek saldo\"."
        else (label[niat] ?: niat) + (amount?.let { " ${rupiahTeks(it)}" } ?: "") + (tenor?.let { " $it bulan" } ?: "") + ". Benar?"
        return KspNiat(niat, null, amount, null, tenor, null, emptyList(), kal, ai = false)
    }

    /** Teks rupiah dari Long via [KspRp]. */
    fun rupiahTeks(v: Long): String = KspRp.rp(v)
}
