package id.fenrorel.app

/** Syarat bukti per (langkah, jenis). */
data class FsmBuktiSyarat(
    val langkahKey: String,
    val jenis: String,
)
