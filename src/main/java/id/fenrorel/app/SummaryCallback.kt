/*
 * Fills a summary body for one date range from a server reply. It shows either a retry button
 * bound to the same range, or a chart plus two caption lines of counts.
 */
package id.fenrorel.app

import android.widget.LinearLayout

import java.time.LocalDate
import java.util.Locale

internal class SummaryCallback(
    private val body: LinearLayout,
    private val screens: EmployeeScreens,
    private val from: LocalDate,
    private val to: LocalDate
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        body.removeAllViews()
        // Parse failures are caught, so bad JSON and a failed request both lead to the retry
        // branch.
        val summary = if (r.success) runCatching { ServerAttendanceSummary.parse(r.json, from, to) }.getOrNull() else null
        if (summary == null) {
            screens.caption(body, r.error ?: "Ringkasan belum dapat dimuat.")
            screens.ui.add(body, screens.ui.button("Coba lagi", false, SummaryRetry(body, screens, from, to)), top = 12)
        } else {
            screens.ui.add(body, ServerAttendanceChart(screens.activity, summary), height = 180)
            screens.caption(body, "${summary.present}/${summary.days} hari hadir • ${summary.lateMinutes} menit terlambat")
            // The Indonesian locale formats hours with a comma decimal separator and two digits,
            // for example 7.5 becomes "7,50".
            screens.caption(
                body,
                "${String.format(Locale("id", "ID"), "%.2f", summary.hours)} jam kerja • ${summary.leave} cuti • ${summary.off} libur • ${summary.absent} tidak hadir • ${summary.missingCheckout} belum pulang"
            )
        }
    }
}
