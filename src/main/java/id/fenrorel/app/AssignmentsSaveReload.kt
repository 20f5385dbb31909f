package id.fenrorel.app

import java.time.LocalDate

/** Reloads the assignments for the week after a successful save. */
internal class AssignmentsSaveReload(
    private val screens: WorkforceScreens,
    private val monday: LocalDate
) : Function0<Unit> {
    override fun invoke() {
        // Reloads the week captured when the form opened, so the saved entry shows.
        screens.assignments(monday)
    }
}
