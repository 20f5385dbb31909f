package id.fenrorel.app

import java.time.LocalDate

/** Parses one history reply [r] and reports the days read, or an error text. */
internal class LoadDaysReplyHandler(
    private val changed: (Map<LocalDate, OwnDay>, Int, String?) -> Unit,
    private val screens: EmployeeScreens,
    private val employee: Long,
    private val from: LocalDate,
    private val to: LocalDate,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        if (!r.success) {
            // A failed call reports no days and nothing pending, with the HTTP status appended to
            // the error text.
            changed(emptyMap(), 0, (r.error ?: "Riwayat belum dapat dimuat.") + " [HTTP ${r.status}]")
            return
        }
        val parsed = runCatching { HistoryContract.read(r.json, employee, from, to) }
        val read = parsed.getOrNull()
        if (read == null) {
            // The !! relies on read never returning null itself, so a null here means it threw.
            val diagnostic = HistoryContract.diagnostic(parsed.exceptionOrNull()!!)
            changed(emptyMap(), 0, "Respons riwayat tidak sesuai. Kode H28: ${diagnostic}. Laporkan kode ini kepada admin.")
            return
        }
        // Cache only fully read results; partial data is shown but not cached.
        if (read.issues.isEmpty()) screens.cache.putAll(read.days)
        // Pending is always 0 here, so loading ends; at most three issue codes are listed.
        changed(read.days, 0,
            if (read.issues.isNotEmpty()) "${read.days.size} tanggal dimuat; ${read.issues.size} catatan belum dapat dibaca. Kode H28: ${read.issues.take(3).joinToString("; ")}. Laporkan kepada admin." else null)
    }
}
