package id.fenrorel.app

/**
 * Starts location duty once the permission answer is in; a refused
 * permission or disabled providers are passed on as the location state.
 */
internal class FsmScreensDutyLocation(
    private val screens: FsmScreens, private val gen: Int
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // Does nothing when the activity is not eligible for duty.
        if (!screens.activity.fsmDutyEligible()) return
        val loc = when {
            !granted -> "denied"
            screens.activity.locationProvidersOff() -> "unavailable"
            else -> "ok"
        }
        // A non-null result is an error text shown to the user.
        screens.activity.startDuty(loc)?.let {
            screens.ui.message("Siaga belum aktif", it)
        }
        // Redraw only while the same list screen is still showing.
        if (gen == screens.gen && screens.detail == null) screens.renderList()
    }
}
