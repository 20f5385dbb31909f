package id.fenrorel.app

/** Status pinjaman yang dianggap terkunci (EN + alias ID). */
object KspKunci {
    private val TERKUNCI = setOf(
        "approved", "active", "disbursed", "berjalan",
        "disetujui", "aktif", "dicairkan", "paid", "lunas", "overdue", "macet",
    )

    /**
     * Matching ignores case, and a null status is never locked.
     */
    fun terkunci(status: String?): Boolean = status?.lowercase() in TERKUNCI

    const val TEKS = "🔒 Terkunci sejak disetujui"
}
