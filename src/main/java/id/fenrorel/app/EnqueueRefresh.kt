package id.fenrorel.app

// Refresh layar setelah enqueue.
internal class EnqueueRefresh(private val screens: FsmScreens) : () -> Unit {
    /**
     * Runs after enqueue so the shown screen reflects the queue.
     */
    override fun invoke() { screens.refreshShown() }
}
