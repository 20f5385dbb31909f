/*
 * Discards the job from the queue by id and always reports true.
 */
package id.fenrorel.app

// Buang job dari antrian.
internal class QueueCardDiscard(private val job: FsmJob) : (FsmQueue) -> Boolean {
    override fun invoke(q: FsmQueue): Boolean {
        q.discard(job.id)
        return true
    }
}
