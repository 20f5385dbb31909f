package id.fenrorel.app

/** Asks for the duty location permission while the screen is still current. */
internal class FsmScreensDutyOn(
    private val gen: Int, private val screens: FsmScreens
) : () -> Unit {
    override fun invoke() {
        // A screen that has since changed asks for no permission.
        if (gen != screens.gen) return
        screens.activity.requestDutyLocation(FsmScreensDutyLocation(screens, gen))
    }
}
