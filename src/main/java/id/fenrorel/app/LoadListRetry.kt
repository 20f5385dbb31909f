/*
 * Reloads the task list through the screens, the same as LoadListRefresh.
 */
package id.fenrorel.app

internal class LoadListRetry(
    private val screens: TaskScreens,
) : () -> Unit {
    override fun invoke() {
        screens.loadList()
    }
}
