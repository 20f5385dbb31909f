/*
 * After a retry from the sheet, resets retryAt, refreshes the screen, and then drains the queue.
 */
package id.fenrorel.app

internal class QueueSheetRetryDone(private val screens: FsmScreens) : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") ok: Boolean) {
        screens.retryAt = 0L
        screens.refreshShown()
        screens.drain()
    }
}
