package id.fenrorel.app

/** Redraws the list if it is still the current screen. */
internal class FsmScreensDutyCard(
    private val gen: Int, private val screens: FsmScreens
) : () -> Unit {
    override fun invoke() {
        // Skipped when the screen has changed or a detail is open.
        if (gen == screens.gen && screens.detail == null) screens.renderList()
    }
}
