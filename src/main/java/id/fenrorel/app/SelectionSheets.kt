/*
 * Builds three bottom-sheet pickers on a MainActivity from NativeUi helpers: a searchable list, a
 * single-date or date-range picker built on MonthCalendar, and a year-and-month grid. Each
 * function builds its view tree, shows it through showAppDialog, and hands the result to its
 * callback after dismissing the sheet. State lives in local variables captured by the listeners,
 * so nothing carries over between calls.
 */
package id.fenrorel.app

import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

object SelectionSheets {
    /**
     * Filters labels by case-insensitive substring and passes pick the label's original index, so
     * filtering never shifts indices. The default current of -1 matches no index, so no option is
     * highlighted or ticked.
     */
    fun choose(
        a: MainActivity,
        ui: NativeUi,
        title: String,
        labels: List<String>,
        current: Int = -1,
        pick: (Int) -> Unit
    ) {
        val dialog = BottomSheetDialog(a)
        val root = ui.col().apply {
            setPadding(ui.dp(22), ui.dp(18), ui.dp(22), ui.dp(24))
            background = ui.shape(Color.WHITE, 28)
        }
        ui.add(root, ui.text(title, 23f, ui.black, true))
        ui.add(root, ui.text("Cari lalu ketuk pilihan Anda", 12f, ui.muted), topMargin = 7)
        val search = ui.field("Cari pilihan…")
        ui.add(root, search, topMargin = 18)
        val list = ui.col()
        val scroll = ScrollView(a).apply { addView(list) }
        ui.add(root, scroll, 300, 12)
        // Rebuilds the whole list on each call; for example, query "ba" over ["Bandung",
        // "Jakarta", "Bali"] keeps indices 0 and 2.
        fun render(query: String) {
            list.removeAllViews()
            val matches = labels.withIndex().filter { it.value.contains(query, ignoreCase = true) }
            // With no matches only this hint is added, and the forEach below adds nothing.
            if (matches.isEmpty()) ui.add(
                list,
                ui.text("Tidak ada pilihan yang cocok", 14f, ui.muted),
                topMargin = 20
            )
            matches.forEach { (index, label) ->
                val option = ui.button(label + if (index == current) "  ✓" else "", false) {
                    dialog.dismiss()
                    // The sheet is dismissed before pick runs.
                    pick(index)
                }
                option.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                option.background = ui.shape(if (index == current) 0xffe4f4f7.toInt() else 0xfff5f8fc.toInt(), 16)
                option.setTextColor(ui.black)
                ui.add(list, option, topMargin = 8)
            }
        }
        search.addTextChangedListener(SimpleWatcher { render(it) })
        // The first render uses an empty query, which every label contains, so all options show.
        render("")
        dialog.setContentView(root); a.showAppDialog(dialog); Motion.enter(root)
    }

    /**
     * In range mode done needs both ends. In single mode done gets whatever end currently holds,
     * which is last if the calendar has not replaced it.
     */
    fun dates(
        a: MainActivity,
        ui: NativeUi,
        title: String,
        range: Boolean,
        first: LocalDate? = null,
        last: LocalDate? = null,
        done: (LocalDate, LocalDate?) -> Unit
    ) {
        val dialog = BottomSheetDialog(a)
        val root = ui.col().apply { setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(24)); background = ui.shape(Color.WHITE, 28) }
        ui.add(root, ui.text(title, 23f, ui.black, true))
        val summary = ui.text(if (range) "Ketuk tanggal mulai, lalu tanggal selesai" else "Pilih tanggal", 12f, ui.muted)
        ui.add(root, summary, topMargin = 8)
        var start = first; var end = last
        // Serves as the calendar's callback and is the only place start and end change after
        // setup. The summary shows "pilih akhir" while a range still lacks its end.
        fun update(nextFirst: LocalDate, nextLast: LocalDate?) {
            start = nextFirst; end = nextLast
            summary.text = if (range) "${nextFirst}  →  ${nextLast ?: "pilih akhir"}" else "$nextFirst"
        }
        // The calendar opens on the month of first, or on a.companyToday() when first is null.
        val calendar = MonthCalendar(a, ui, YearMonth.from(first ?: a.companyToday()), range, ::update)
        first?.let { calendar.selection(it, last) }
        ui.add(root, calendar, topMargin = 15)
        ui.add(root, ui.button("Gunakan tanggal") {
            // Without a start, the button only rewrites the summary and leaves the sheet open. The
            // next line does the same for a range that has no end.
            val left = start ?: return@button summary.setText("Lengkapi pilihan tanggal terlebih dahulu")
            if (range && end == null) { summary.text = "Lengkapi pilihan tanggal terlebih dahulu"; return@button }
            dialog.dismiss(); done(left, end)
        }, topMargin = 18)
        dialog.setContentView(root); a.showAppDialog(dialog)
    }

    /**
     * The year buttons keep selectedYear within 1900..2100. The grid's labels and highlight come
     * from value, but a tap returns the tapped month in selectedYear.
     */
    fun month(a: MainActivity, ui: NativeUi, value: YearMonth, done: (YearMonth) -> Unit) {
        val dialog = BottomSheetDialog(a); var selectedYear = value.year
        val root = ui.col().apply { setPadding(ui.dp(22), ui.dp(22), ui.dp(22), ui.dp(24)); background = ui.shape(Color.WHITE, 28) }
        ui.add(root, ui.text("Pilih periode", 24f, ui.black, true))
        val yearRow = ui.row()
        val yearText = ui.text(selectedYear.toString(), 20f, ui.black, true).apply { gravity = Gravity.CENTER }
        yearRow.addView(ui.button("−", false) { if (selectedYear > 1900) { selectedYear -= 1; yearText.text = selectedYear.toString() } }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
        yearRow.addView(yearText, LinearLayout.LayoutParams(0, -2, 1f))
        yearRow.addView(ui.button("+", false) { if (selectedYear < 2100) { selectedYear += 1; yearText.text = selectedYear.toString() } }, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
        ui.add(root, yearRow, topMargin = 16)
        repeat(4) { row ->
            val line = ui.row()
            repeat(3) { column ->
                val month = row * 3 + column + 1
                // Formats the short month name in the Indonesian locale.
                val label = YearMonth.of(value.year, month).format(DateTimeFormatter.ofPattern("MMM", Locale("id", "ID")))
                line.addView(ui.button(label, month == value.monthValue) {
                    dialog.dismiss(); done(YearMonth.of(selectedYear, month))
                }, LinearLayout.LayoutParams(0, ui.dp(48), 1f).apply { setMargins(ui.dp(3), ui.dp(4), ui.dp(3), ui.dp(4)) })
            }
            ui.add(root, line)
        }
        dialog.setContentView(root); a.showAppDialog(dialog)
    }
}
