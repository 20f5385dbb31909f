/*
 * Applies a finished or partial history load. It stores the days, error and loading flag in shared
 * Ref holders, marks the calendar, redraws the chart and status text, then refreshes the detail
 * panel.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.YearMonth
import kotlin.jvm.internal.Ref

internal class HistoryLoadedHandler(
    private val currentDays: Ref.ObjectRef<Map<LocalDate, OwnDay>>,
    private val historyError: Ref.ObjectRef<String?>,
    private val loading: Ref.BooleanRef,
    private val calendar: MonthCalendar,
    private val graph: LinearLayout,
    private val screens: EmployeeScreens,
    private val info: TextView,
    private val dates: List<LocalDate>,
    private val month: YearMonth,
    private val details: LinearLayout,
) : (Map<LocalDate, OwnDay>, Int, String?) -> Unit {
    override fun invoke(days: Map<LocalDate, OwnDay>, pending: Int, error: String?) {
        // The Refs are written first so that HistoryDateSelectedHandler sees this load on later
        // taps. Any pending count above zero means the history is still loading.
        currentDays.element = days; historyError.element = error; loading.element = pending > 0
        calendar.marks = days
        graph.removeAllViews()
        if (days.isNotEmpty()) screens.ui.add(graph, AttendanceChart(screens.activity, AttendanceSummary.of(days.values)), 160)
        info.text = error ?: if (pending > 0) "Memuat riwayat…" else "${days.size}/${dates.size} tanggal dimuat • status ditentukan perusahaan"
        // Falls back to the month's first day when the calendar has no start date selected.
        screens.historySelected(details, currentDays.element, loading.element, historyError.element, calendar.start ?: month.atDay(1))
    }
}
