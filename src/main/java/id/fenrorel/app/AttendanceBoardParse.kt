package id.fenrorel.app

import android.widget.EditText
import java.time.LocalDate

/** Parses the date field and opens the attendance board for it. */
internal class AttendanceBoardParse(
    private val screens: WorkforceScreens,
    private val day: EditText
) : Function0<Unit> {
    override fun invoke() {
        // Non-ISO text throws DateTimeParseException here, and nothing catches it, unlike the week
        // field.
        val date = LocalDate.parse(day.text.toString())
        screens.attendanceBoard(date)
    }
}
