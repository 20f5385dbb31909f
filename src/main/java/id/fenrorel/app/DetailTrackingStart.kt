/*
 * Starts tracking this task and refreshes its tracking state.
 */
package id.fenrorel.app

internal class DetailTrackingStart(
    private val screens: TaskScreens,
    private val task: WorkTask,
) : () -> Unit {
    override fun invoke() {
        // The callback can run after the user has moved on, so it acts only while this task's
        // detail page is still shown.
        if (screens.page == "detail" && screens.selected?.id == task.id) {
            screens.a.startTaskTracking(task)
            screens.updateTrackingState()
        }
    }
}
