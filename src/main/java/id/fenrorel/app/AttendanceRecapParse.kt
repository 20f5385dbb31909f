package id.fenrorel.app

import android.widget.EditText
import java.time.LocalDate
import java.time.format.DateTimeParseException

/** Parses the start and end fields and opens the attendance recap for that range. */
internal class AttendanceRecapParse(
    private val screens: WorkforceScreens,
    private val start: EditText,
    private val end: EditText
) : Function0<Unit> {
    override fun invoke() {
        // Both fields must be ISO yyyy-MM-dd dates, or a field error is shown and the recap does
        // not open.
        val startDate = try { LocalDate.parse(start.text.toString()) } catch (e: DateTimeParseException) { start.error = "yyyy-MM-dd"; return }
        val endDate = try { LocalDate.parse(end.text.toString()) } catch (e: DateTimeParseException) { end.error = "yyyy-MM-dd"; return }
        screens.attendanceRecap(startDate, endDate)
    }
}
