package id.fenrorel.app

// Tambah semua job ke antrian sebagai satu kesatuan; bila salah satu ditolak,
// semua job dibuang lagi dari antrian.
internal class EnqueueAdd(private val jobs: List<FsmJob>) : (FsmQueue) -> Boolean {
    override fun invoke(q: FsmQueue): Boolean {
        // all stops at the first rejected add; discarding every id also removes earlier adds.
        val semua = jobs.all { q.add(it) }
        return if (semua) true else { jobs.forEach { q.discard(it.id) }; false }
    }
}
