/*
 * A labelled form added to body: each input gets a small label above it. Dates are ISO text
 * (yyyy-MM-dd) and times are HH:mm, picked from a sheet or dialog rather than typed.
 */
package id.fenrorel.app

import android.app.TimePickerDialog
import android.graphics.Color
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.time.DateTimeException
import java.time.LocalDate
import java.time.LocalTime

class NativeForm(val activity: MainActivity, val ui: NativeUi, val body: LinearLayout) {
    /** The picked option; -1 while nothing is picked. view shows the picked label. */
    class Selection(val view: TextView) {
        var index = -1
        val selected get() = index
    }

    /** Both ends are null until a whole range has been picked. */
    class DateRange(val view: TextView) {
        class End { var selectedDate: LocalDate? = null }
        val start = End()
        val end = End()
    }

    private fun caption(label: String) = ui.add(body, ui.text(label, 12f, ui.muted, true), top = 16)

    private fun input(label: String, value: String): EditText = ui.field(label, value).also { caption(label); ui.add(body, it, top = 7) }

    /** A read-only box that opens a picker when tapped. */
    private fun picker(label: String, hint: String): TextView = ui.text(hint, 15f, ui.muted).apply {
        gravity = Gravity.CENTER_VERTICAL; minHeight = ui.dp(50); setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10))
        background = ui.shape(Color.WHITE, 14, 0xFFE3E0D8.toInt())
        caption(label); ui.add(body, this, top = 7)
    }

    /** Callers name the options differently; each alias defaults to the standard name before it. */
    fun text(
        label: String, value: String = "", number: Boolean = false, multiline: Boolean = false,
        seed: String = value, numbers: Boolean = number, numeric: Boolean = numbers, digit: Boolean = numeric,
        long: Boolean = multiline, multi: Boolean = long,
    ): EditText = input(label, seed).apply {
        if (digit) inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        if (multi) {
            isSingleLine = false; minLines = 3; gravity = Gravity.TOP or Gravity.START
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
    }

    fun choose(label: String, options: List<String>, selected: Int = -1): Selection {
        val picked = Selection(picker(label, "Pilih…"))
        fun show(i: Int) {
            picked.index = if (i in options.indices) i else -1
            picked.view.text = options.getOrNull(i) ?: "Pilih…"
            picked.view.setTextColor(if (picked.index >= 0) ui.black else ui.muted)
        }
        show(selected)
        ui.click(picked.view) { SelectionSheets.choose(activity, ui, label, options, picked.index, ::show) }
        return picked
    }

    fun date(label: String, value: String = ""): EditText = input(label, value).apply {
        keyListener = null; isFocusable = false
        ui.click(this) {
            SelectionSheets.dates(activity, ui, label, false, runCatching { LocalDate.parse(text.toString()) }.getOrNull()) { day, _ -> setText(day.toString()); error = null }
        }
    }

    fun time(label: String, value: String = ""): EditText = input(label, value).apply {
        keyListener = null; isFocusable = false
        ui.click(this) {
            val now = runCatching { LocalTime.parse(text.toString()) }.getOrElse { LocalTime.now(activity.companyTimeZone().toZoneId()) }
            activity.showAppDialog(TimePickerDialog(activity, { _, h, m -> setText("%02d:%02d".format(h, m)); error = null }, now.hour, now.minute, true))
        }
    }

    fun check(label: String, checked: Boolean = false): CheckBox = CheckBox(activity).apply {
        text = label; isChecked = checked; textSize = 14f; setTextColor(ui.black)
        ui.add(body, this, top = 12)
    }

    fun range(label: String): DateRange {
        val dates = DateRange(picker(label, "Pilih tanggal mulai dan selesai"))
        ui.click(dates.view) {
            SelectionSheets.dates(activity, ui, label, true, dates.start.selectedDate, dates.end.selectedDate) { first, last ->
                dates.start.selectedDate = first; dates.end.selectedDate = last
                dates.view.text = "$first — ${last ?: first}"; dates.view.setTextColor(ui.black)
            }
        }
        return dates
    }

    /**
     * The action validates by throwing (require, error(), IllegalArgumentException); the message is
     * shown under the button and nothing else happens. A date or time that does not parse (an empty
     * picker) throws DateTimeException, shown as one plain request to fill them in.
     */
    fun submit(label: String, action: () -> Unit) {
        val problem = ui.text("", 13f, ui.red).apply { visibility = View.GONE }
        fun show(e: RuntimeException) { problem.text = e.message ?: "Periksa kembali isian."; problem.visibility = View.VISIBLE }
        ui.add(body, ui.button(label) {
            problem.visibility = View.GONE
            try { action() } catch (e: IllegalArgumentException) { show(e) } catch (e: IllegalStateException) { show(e) }
            catch (e: DateTimeException) { show(IllegalArgumentException("Lengkapi tanggal dan jam.")) }
        }, top = 22)
        ui.add(body, problem, top = 8)
    }
}

/** The trimmed text, or null after the field shows message as its error. */
fun EditText.required(message: String): String? = text.toString().trim().ifEmpty { error = message; null }
