package id.fenrorel.app

/** Antrean survei petugas. */
data class KspSurveiAntre(
    val loanId: Long,
    val memberId: Long,
    val nama: String,
    val alamat: String,
    val wilayah: String,
    val amount: Long,
    val produk: String,
    val wajib: Boolean,
    val status: String,
)
