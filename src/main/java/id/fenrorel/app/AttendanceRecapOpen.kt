package id.fenrorel.app

import java.time.LocalDate

/** Reopens the attendance recap for the given range. */
internal class AttendanceRecapOpen(
    private val screens: WorkforceScreens,
    private val from: LocalDate,
    private val to: LocalDate
) : Function0<Unit> {
    override fun invoke() {
        // Arguments go in from, to order, exactly as captured.
        screens.attendanceRecap(from, to)
    }
}
