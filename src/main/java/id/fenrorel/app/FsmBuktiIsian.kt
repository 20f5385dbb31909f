package id.fenrorel.app

/** Bukti isian per (langkah, jenis). */
data class FsmBuktiIsian(
    val langkahKey: String,
    val jenis: String,
    val nilai: String,
    val evidenceId: Long?,
    val lat: Double?,
    val lng: Double?,
    val dibuatAt: String?,
)
