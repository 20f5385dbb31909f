package id.fenrorel.app

/**
 * Hasil uraian perintah bebas.
 *
 * - [niat]: kode aksi terseleksi.
 * - [layar]: rute layar tujuan, atau null.
 * - [amount]: rupiah bulat, atau null.
 * - [jenisSimpanan]: jenis simpanan jika perintah menyebutnya, atau null.
 * - [tenor]: tenor (bulan), atau null.
 * - [memberId]: ID anggota yang diketahui, atau null.
 * - [kandidat]: kandidat anggota; kosong pada penguraian luring.
 * - [kalimat]: terjemahan niat untuk konfirmasi kasir dalam Bahasa Indonesia.
 * - [ai]: true hanya jika dihasilkan model (selalu false pada penguraian luring).
 */
data class KspNiat(
    val niat: String,
    val layar: String?,
    val amount: Long?,
    val jenisSimpanan: String?,
    val tenor: Long?,
    val memberId: Long?,
    val kandidat: List<KspKandidat>,
    val kalimat: String,
    val ai: Boolean,
)
