package id.fenrorel.app

/** Foto survei yang sudah tersimpan. */
data class KspSurveiFoto(
    val id: Long,
    val jenis: String,         // rumah | usaha | lain
)
