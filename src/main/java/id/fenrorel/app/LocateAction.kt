/*
 * Starts a GPS fix for the open detail, marks the screen as locating, and sends the result to
 * LocateCallback.
 */
package id.fenrorel.app

// Ambil lokasi untuk detail yang sedang dibuka.
internal class LocateAction(
    private val gen: Int,
    private val screens: FsmScreens,
) : () -> Unit {
    override fun invoke() {
        // Stale actions, or actions with no open detail, are ignored.
        if (gen != screens.gen || screens.detail == null) return
        screens.locating = true
        screens.render()
        screens.stopGps = IspGps.fix(screens.activity, done = LocateCallback(screens, gen))
    }
}
