package id.fenrorel.app

/** Kandidat pilihan: id, nama, dan nomor untuk ditampilkan. */
data class KspKandidat(val id: Long, val nama: String, val no: String)
