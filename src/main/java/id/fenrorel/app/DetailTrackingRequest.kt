/*
 * Asks the activity for location access, passing DetailTrackingStart as the callback to run next.
 */
package id.fenrorel.app

internal class DetailTrackingRequest(
    private val screens: TaskScreens,
    private val task: WorkTask,
) : () -> Unit {
    override fun invoke() {
        screens.a.requestTaskLocation(DetailTrackingStart(screens, task))
    }
}
