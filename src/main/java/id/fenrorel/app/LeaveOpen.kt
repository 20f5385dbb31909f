package id.fenrorel.app

/** Reopens the leave screen. */
internal class LeaveOpen(
    private val screens: WorkforceScreens
) : Function0<Unit> {
    override fun invoke() {
        // Reopens with no arguments; no form input is passed back.
        screens.leave()
    }
}
