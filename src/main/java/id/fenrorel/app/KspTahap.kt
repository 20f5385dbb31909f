package id.fenrorel.app

/** Status satu tahap: kode tahap dan apakah sudah terpenuhi. */
data class KspTahap(val kode: String, val ok: Boolean)
