package id.fenrorel.app

import java.time.LocalDate

/** Reopens the attendance board for the given date. */
internal class AttendanceBoardOpen(
    private val screens: WorkforceScreens,
    private val date: LocalDate
) : Function0<Unit> {
    override fun invoke() {
        // Reloads the board for the same date captured at creation.
        screens.attendanceBoard(date)
    }
}
