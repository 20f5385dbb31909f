package id.fenrorel.app

/**
 * Penguraian nominal offline: angka ketikan kasir ke rupiah bulat + pratinjau
 * untuk kasir.
 *
 * Kasir mengetik angka Indonesia ("1.500.000", "750.000", atau desimal koma "300.000,50")
 * — bukan format Amerika/Inggris dengan koma ribuan. Desimal sen hanya dilewatkan jika
 * sepenuhnya nol (",00"), selain itu ditolak (tiada pembulatan diam-diam). -0 ditolak.
 */
object KspNominal {
    const val SALAH = "Isi nominal rupiah, contoh 1.500.000."
    const val SEN = "Sen belum didukung, isi rupiah bulat."

    /**
     * Dots must group exactly three digits. US-style "1,500,000" fails because the comma only
     * allows one or two decimals.
     */
    private val POLA = Regex("^(\\d{1,3}(?:\\.\\d{3})+|\\d+)(?:,(\\d{1,2}))?\$")

    /** Rupiah bulat (Long), atau melempar [IllegalArgumentException] dengan pesan struktur. */
    fun parse(text: String): Long {
        val pakai = text.trim().replace(Regex("^(?i)rp\\s*"), "").replace(" ", "")
        val m = POLA.matchEntire(pakai) ?: throw IllegalArgumentException(SALAH)
        val sen = m.groupValues[2]
        // ",0" and ",00" pass, but ",50" is rejected.
        if (sen.isNotEmpty() && sen.any { it != '0' }) throw IllegalArgumentException(SEN)
        val angka = m.groupValues[1].replace(".", "").trimStart('0')
        // Stripping leading zeros leaves "0" and "000" empty, so zero is rejected. Fifteen digits
        // stay well under Long's limit.
        if (angka.isEmpty() || angka.length > 15) throw IllegalArgumentException(SALAH)
        return angka.toLong()
    }

    /** Pratinjau rupiah untuk kasir ("" bila kosong, pesan salah bila tak terbaca). */
    fun pratinjau(text: String): String =
        if (text.isBlank()) "" else try {
            KspRp.rp(parse(text))
        } catch (e: Throwable) {
            e.message ?: SALAH
        }
}
