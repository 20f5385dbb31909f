package id.fenrorel.app

// Coba kirim ulang job antrian. Class top-level, tangkap job sebagai field val.
internal class QueueCardRetry(private val job: FsmJob) : (FsmQueue) -> Boolean {
    override fun invoke(q: FsmQueue): Boolean {
        q.retry(job.id)
        // Always reports success, whatever retry did with this id.
        return true
    }
}
