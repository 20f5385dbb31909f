package id.fenrorel.app

/** Navigates to the shift list. */
internal class AssignmentsOpenShifts(
    private val screens: WorkforceScreens
) : Function0<Unit> {
    override fun invoke() {
        // Navigation is keyed by this exact string, so it must match the destination name.
        screens.activity.navigate("Shift kerja")
    }
}
