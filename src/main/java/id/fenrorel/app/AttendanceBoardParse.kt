package id.fenrorel.app

import android.widget.EditText
import java.time.LocalDate
import java.time.format.DateTimeParseException

/** Parses the date field and opens the attendance board for it. */
internal class AttendanceBoardParse(
    private val screens: WorkforceScreens,
    private val day: EditText
) : Function0<Unit> {
    override fun invoke() {
        // Non-ISO text throws DateTimeParseException here; it is caught and reported on the
        // field.
        val date = try {
            LocalDate.parse(day.text.toString())
        } catch (e: DateTimeParseException) {
            day.error = "Tanggal tidak valid."
            return
        }
        screens.attendanceBoard(date)
    }
}
