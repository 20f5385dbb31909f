/*
 * Queue action that discards the captured job by id, always returning true.
 */
package id.fenrorel.app

/** Lepas job dari antrean. */
internal class FsmDiscardJobAction(private val job: FsmJob) : (FsmQueue) -> Boolean {
    override fun invoke(q: FsmQueue): Boolean {
        q.discard(job.id)
        return true
    }
}
