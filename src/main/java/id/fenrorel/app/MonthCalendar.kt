/*
 * Shows a single month as a Monday-first grid of tappable day cells, with status dots and a
 * selected day or range. Every change of month, marks, highlighted dates or selection clears the
 * view and rebuilds it through render. A tap updates start and end, re-renders, and then reports
 * the selection through the selected callback. Month navigation reports the new month through
 * onMonth after the grid has been redrawn.
 */
package id.fenrorel.app

import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

class MonthCalendar(
    private val activity: MainActivity,
    private val ui: NativeUi,
    month: YearMonth,
    private val range: Boolean = false,
    private val selected: (LocalDate, LocalDate?) -> Unit,
) : LinearLayout(activity) {
    var month: YearMonth = month
        private set
    /**
     * Assigning a value redraws the whole grid immediately.
     */
    var marks: Map<LocalDate, OwnDay> = emptyMap(); set(value) { field = value; render() }
    var highlighted: Set<LocalDate> = emptySet(); set(value) { field = value; render() }
    var onMonth: ((YearMonth) -> Unit)? = null
    var start: LocalDate? = null
        private set
    var end: LocalDate? = null
        private set
    init { orientation = VERTICAL; render() }
    fun selection(first: LocalDate, last: LocalDate? = null) { start = first; end = last; render() }
    /**
     * The callback runs after the redraw and the entry animation have started, so a listener
     * reading month sees the new value.
     */
    private fun change(m: YearMonth) { month = m; render(); Motion.enter(this); onMonth?.invoke(m) }
    private fun render() {
        removeAllViews()
        val head = ui.row()
        head.addView(ui.button("‹", false) { change(month.minusMonths(1)) }.apply { contentDescription = "Bulan sebelumnya" }, LayoutParams(ui.dp(44), ui.dp(46)))
        head.addView(ui.text(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("id", "ID"))), 16f, ui.black, true).apply { gravity = Gravity.CENTER }, LayoutParams(0, -2, 1f))
        head.addView(ui.button("›", false) { change(month.plusMonths(1)) }.apply { contentDescription = "Bulan berikutnya" }, LayoutParams(ui.dp(44), ui.dp(46)))
        ui.add(this, head)
        // The headers start on Monday, which matches the offset computed below.
        val week = ui.row(); listOf("S", "S", "R", "K", "J", "S", "M").forEach { week.addView(ui.text(it, 11f, ui.muted, true).apply { gravity = Gravity.CENTER }, LayoutParams(0, ui.dp(28), 1f)) }
        ui.add(this, week, bottom = 8)
        // The offset is Monday 0 to Sunday 6, and rows is the ceiling of (days + offset) / 7. For
        // a 31-day month starting on Sunday this gives (31 + 6 + 6) / 7 = 6 rows.
        val first = month.atDay(1).dayOfWeek.value - 1; val rows = (month.lengthOfMonth() + first + 6) / 7
        repeat(rows) { row ->
            val r = ui.row()
            repeat(7) { col ->
                val number = row * 7 + col - first + 1
                val date = if (number in 1..month.lengthOfMonth()) month.atDay(number) else null
                val cell = ui.col().apply { gravity = Gravity.CENTER; minimumHeight = ui.dp(46) }
                if (date != null) {
                    val picked = date == start || date == end
                    // The range is inclusive at both ends and is shaded only once both start and
                    // end are set.
                    val inRange = start != null && end != null && !date.isBefore(start!!) && !date.isAfter(end!!)
                    cell.background = ui.shape(when { picked -> 0xFFE4F2FA.toInt(); inRange -> 0xFFDDF3F6.toInt(); else -> 0 }, 13, if (picked) ui.red else 0)
                    cell.addView(ui.text(number.toString(), 13f, if (picked) ui.red else ui.black, picked))
                    // A highlighted date overrides the status colour. A date without marks gets a
                    // transparent dot.
                    val data = marks[date]; cell.addView(View(activity).apply { background = ui.shape(if (date in highlighted) 0xFFC39A4B.toInt() else if (data == null) 0 else AttendancePalette.marker(data.serverStatus), 4) }, LayoutParams(ui.dp(8), ui.dp(8)).apply { topMargin = ui.dp(4) })
                    cell.contentDescription = "$date, ${if (date in highlighted) "Tanggal perubahan jadwal" else data?.state ?: "Data belum dimuat"}"
                    cell.isSelected = picked
                    ui.click(cell) {
                        // In single mode, on the first tap, or when a range is already complete,
                        // the tap starts a new selection. Otherwise it closes the open range.
                        if (!range || start == null || end != null) {
                            start = date; end = null
                        } else {
                            val period = EmployeePeriods.range(start!!, date)
                            start = period.first; end = period.second
                        }
                        // The grid is redrawn before the callback, so the callback sees start and
                        // end already updated.
                        render(); selected(start!!, end)
                    }
                }
                r.addView(cell, LayoutParams(0, ui.dp(48), 1f).apply { setMargins(ui.dp(1), ui.dp(2), ui.dp(1), ui.dp(2)) })
            }
            ui.add(this, r)
        }
    }
}
