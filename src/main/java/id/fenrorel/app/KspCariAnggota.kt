package id.fenrorel.app

/** Satu anggota hasil pencarian; nomor HP sudah tersamarkan. */
data class KspCariAnggota(
    val id: Long,
    val nama: String,
    val no: String,
    val hp: String,            // dari hp_samar
    val wilayah: String,
    val alamat: String,        // dari alamat_singkat
    val status: String,
)
