/*
 * Queue-result callback that ignores its Boolean and refreshes the shown screen.
 */
package id.fenrorel.app

internal class FsmRefreshAfterQueue(private val screens: FsmScreens) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        screens.refreshShown()
    }
}
