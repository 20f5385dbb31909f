package id.fenrorel.app

import java.time.LocalDate

/** Reopens the assignments screen for the given week. */
internal class AssignmentsOpenMonday(
    private val screens: WorkforceScreens,
    private val monday: LocalDate
) : Function0<Unit> {
    /**
     * Reopens with the week only; no selected employee is passed.
     */
    override fun invoke() {
        screens.assignments(monday)
    }
}
