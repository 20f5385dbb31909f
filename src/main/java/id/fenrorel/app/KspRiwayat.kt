package id.fenrorel.app

/** Riwayat angsuran satu pinjaman. */
data class KspRiwayat(
    val loanId: Long,
    val status: String,
    val statusLabel: String,
    val sisaPokok: Long,
    val ringkas: Map<String, Int>,
    val items: List<KspAngsuranItem>,
)
