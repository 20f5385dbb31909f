package id.fenrorel.app

import kotlin.Pair

/** Saran: salam, tombol, dan daftar tugas berupa pasangan teks. */
data class KspSaran(
    val salam: String,
    val tombol: List<KspSaranTombol>,
    val tugas: List<Pair<String, String?>>,
)
