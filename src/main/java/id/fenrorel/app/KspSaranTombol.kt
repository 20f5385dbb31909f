package id.fenrorel.app

/** Saran berupa tombol: niat, label, dan layar (opsional). */
data class KspSaranTombol(val niat: String, val label: String, val layar: String?)
