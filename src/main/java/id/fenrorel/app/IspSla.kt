package id.fenrorel.app

/** Indikator SLA. */
data class IspSla(val state: String, val text: String)
