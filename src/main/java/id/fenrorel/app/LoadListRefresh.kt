/*
 * Reloads the task list through the screens when invoked.
 */
package id.fenrorel.app

internal class LoadListRefresh(
    private val screens: TaskScreens,
) : () -> Unit {
    override fun invoke() {
        screens.loadList()
    }
}
