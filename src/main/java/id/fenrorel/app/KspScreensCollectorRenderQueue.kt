/*
 * Action that opens the local collection queue through screens.queue.
 */
package id.fenrorel.app

internal class KspScreensCollectorRenderQueue(private val screens: KspScreens) : () -> Unit {
    override fun invoke() {
        screens.queue()
    }
}
