package id.fenrorel.app

import java.time.LocalDate

/** Returns to the assignments for the week after the duty is saved. */
internal class DutyFormReload(
    private val screens: WorkforceScreens,
    private val monday: LocalDate
) : Function0<Unit> {
    override fun invoke() {
        // Returns to the week captured when the duty form opened.
        screens.assignments(monday)
    }
}
