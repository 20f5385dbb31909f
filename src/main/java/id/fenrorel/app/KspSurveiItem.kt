package id.fenrorel.app

/** Hasil survei per pinjaman, manual + AI. */
data class KspSurveiItem(
    val loanId: Long,
    val tanggal: String?,
    val lat: Double?,
    val lng: Double?,
    val kondisi: String?,
    val penghasilan: Long?,
    val pengeluaran: Long?,
    val sisa: Long?,
    val catatan: String,
    val rekomendasi: String?,
    val status: String,
    val foto: List<KspSurveiFoto>,
    val ai: KspSurveiAi?
)
