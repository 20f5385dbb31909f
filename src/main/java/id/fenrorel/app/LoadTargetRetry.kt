/*
 * Reloads the task list through the screens, the same as LoadListRetry.
 */
package id.fenrorel.app

internal class LoadTargetRetry(
    private val screens: TaskScreens,
) : () -> Unit {
    override fun invoke() {
        screens.loadList()
    }
}
