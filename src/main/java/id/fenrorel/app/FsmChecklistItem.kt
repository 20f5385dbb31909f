package id.fenrorel.app

/** Item checklist beserta status selesai dan buktinya. */
data class FsmChecklistItem(
    val key: String,
    val label: String,
    val wajib: Boolean,
    val foto: Boolean,
    val selesai: Boolean,
    val evidenceId: Long?,
    val catatan: String,
    val bukti: List<String> = emptyList(),
)
