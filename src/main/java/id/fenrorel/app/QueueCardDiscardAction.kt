package id.fenrorel.app

// Buang job dari antrian lalu segarkan tampilan.
internal class QueueCardDiscardAction(private val screens: FsmScreens, private val job: FsmJob) : () -> Unit {
    /**
     * Pairs the discard step with its refresh step through withQueue.
     */
    override fun invoke() = screens.withQueue(
        QueueCardDiscard(job),
        QueueCardDiscardDone(screens),
    )
}
