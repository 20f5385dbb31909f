package id.fenrorel.app

import java.time.LocalDate

/** Reopens the assignments screen for the given week and selected employee. */
internal class AssignmentsOpenEmployee(
    private val screens: WorkforceScreens,
    private val monday: LocalDate,
    private val selectedEmployee: Long?
) : Function0<Unit> {
    /**
     * A null selectedEmployee is passed through unchanged to the assignments screen.
     */
    override fun invoke() {
        screens.assignments(monday, selectedEmployee)
    }
}
