package id.fenrorel.app

/** Syarat penyelesaian tugas: TTD PIC, target SLA (menit), dan bukti wajib. */
data class FsmSyarat(
    val ttdPicWajib: Boolean,
    val targetSlaMenit: Int?,
    val buktiWajib: List<FsmBuktiSyarat>,
)
