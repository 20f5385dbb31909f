package id.fenrorel.app

import android.widget.EditText
import java.time.LocalDate

/** Parses the start and end fields and opens the attendance recap for that range. */
internal class AttendanceRecapParse(
    private val screens: WorkforceScreens,
    private val start: EditText,
    private val end: EditText
) : Function0<Unit> {
    override fun invoke() {
        // Both fields must be ISO yyyy-MM-dd dates, or parsing throws before the recap opens.
        val startDate = LocalDate.parse(start.text.toString())
        val endDate = LocalDate.parse(end.text.toString())
        screens.attendanceRecap(startDate, endDate)
    }
}
