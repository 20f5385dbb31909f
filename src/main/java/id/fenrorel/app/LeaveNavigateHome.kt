package id.fenrorel.app

/** Navigates to the home screen. */
internal class LeaveNavigateHome(
    private val screens: WorkforceScreens
) : Function0<Unit> {
    override fun invoke() {
        // Used as the after-submit action, so a sent request lands on home.
        screens.activity.navigate("Beranda")
    }
}
