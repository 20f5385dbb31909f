/*
 * Applies one queue drain reply. On the io executor it reloads the stored queue and records the
 * job result. If the server rejects evidence it drops all bukti jobs, and it clears a finished
 * BAST draft. It then saves the queue and hands the outcome to the UI thread. The drain epoch is
 * checked before and after the background work, so replies from an older drain are ignored.
 */
package id.fenrorel.app

internal class FsmScreensDrainCall(
    private val epoch: Int, private val screens: FsmScreens, private val job: FsmJob, private val vault: FsmQueueVault
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        if (epoch != screens.drainEpoch) return
        screens.io.execute {
            var q = try {
                vault.queue()
            } catch (e: Throwable) {
                null
            } ?: FsmQueue()
            val gone = job.action == "bukti" && FsmBukti.unsupported(r.status, r.json)
            val out = q.result(job.id, r.status, r.success, r.json, FsmScreensDrainOut)
            if (gone) q.jobs.filter { it.action == "bukti" }.forEach { q.discard(it.id) }
            // Draft cleared only once the BAST job is actually gone (Done).
            if (out is FsmQueue.Outcome.Done && job.action == "bast") {
                try {
                    vault.saveDraft(job.ticketId, null)
                } catch (e: Throwable) {
                }
            }
            val saved = try {
                vault.saveQueue(q)
                true
            } catch (e: Throwable) {
                false
            }
            screens.activity.runOnUiThread {
                if (epoch != screens.drainEpoch) return@runOnUiThread
                if (!saved) {
                    // The stored queue still holds the job; leave the view as it was.
                    screens.draining = false
                    return@runOnUiThread
                }
                screens.queueView = q
                screens.draining = false
                if (gone) screens.buktiOff = true
                screens.drained(job, out, r, gone)
            }
        }
    }
}
