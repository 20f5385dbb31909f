package id.fenrorel.app

// Detail tiket aktif beserta syarat, bukti, checklist dan audit.
data class FsmDetail(
    val ticket: FsmTicket,
    val site: FsmSite?,
    val slaStatus: String,
    val pauseState: String,
    val checkins: List<FsmCheckin>,
    val evidence: List<FsmEvidenceItem>,
    val bast: FsmBast?,
    val kerja: FsmKerja?,
    // kolom tambahan; bila tidak diberikan memakai nilai default
    val bukti: List<FsmBuktiIsian> = emptyList(),
    val syarat: FsmSyarat? = null,
    val buktiDikirim: Boolean = false,
    val audit: List<FsmAudit> = emptyList()
) {
    /**
     * A null kerja or null checklist hides the checklist, just as an empty one does.
     */
    val showChecklist: Boolean get() = kerja?.checklist?.isNotEmpty() == true
    fun photoCount(kind: String) = evidence.count { it.kind == kind }
    /**
     * The newest item is the one with the highest id; null when that kind has no evidence.
     */
    fun latestEvidence(kind: String) = evidence.filter { it.kind == kind }.maxByOrNull { it.id }
}
