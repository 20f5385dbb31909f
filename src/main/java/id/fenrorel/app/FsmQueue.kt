/*
 * Holds a per-ticket offline queue of field actions and round-trips it through JSON with json()
 * and parse(). Jobs enter through add(), which validates them, enforces size limits and replaces
 * superseded untried jobs. A sender takes next(), builds the payload with bodyFor() and reports
 * the reply to result(). On success, result() stores the server id for the job's local ref;
 * transient errors leave the job queued, and permanent errors fail it and every job that depends
 * on it. The refs map is shared by these steps and pruned whenever no remaining job needs an
 * entry.
 */
package id.fenrorel.app

import java.security.SecureRandom
import java.util.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Antrean offline aksi lapangan. Ref lokal (@q_...) baru dipetakan ke nomor
 * berkas server setelah job pemiliknya berhasil terkirim.
 */
class FsmQueue(
    jobs: List<FsmJob> = emptyList(),
    resolved: Map<String, Long> = emptyMap()
) {
    /**
     * Insertion order matters: next() returns the earliest eligible job.
     */
    private val list = jobs.toMutableList()
    private val refs = resolved.toMutableMap()

    /**
     * Returns a snapshot, so callers cannot change the queue through it.
     */
    val jobs: List<FsmJob> get() = list.toList()
    fun forTicket(ticketId: Long) = list.filter { it.ticketId == ticketId }
    /**
     * Counts jobs still blocked on unresolved refs too, since only failed jobs are excluded.
     */
    fun pending(ticketId: Long) = list.count { it.ticketId == ticketId && !it.failed }
    fun failed(ticketId: Long) = list.filter { it.ticketId == ticketId && it.failed }
    fun isEmpty() = list.isEmpty()
    fun resolvedId(ref: String): Long? = refs[ref]

    /**
     * Measures characters of the serialized body, not encoded bytes.
     */
    private fun size(j: FsmJob): Long = j.body.toString().length.toLong()

    fun add(job: FsmJob): Boolean {
        require(job.action in ACTIONS && ID.matches(job.id) && job.ticketId > 0)
        // The limits are checked before the dedupe removal, so a job that would replace an old one
        // still counts the old one; when full, nothing changes and false is returned.
        if (list.size >= MAX_JOBS || list.sumOf { size(it) } + size(job) > MAX_BYTES) return false
        // Only same-ticket jobs with the same key that are neither failed nor tried are replaced.
        // For example, if an older checklist for ticket 5 has attempts 0, it is removed; if it has
        // attempts 1, both stay.
        dedupeKey(job)?.let { key ->
            list.removeAll {
                it.ticketId == job.ticketId && dedupeKey(it) == key &&
                    !it.failed && it.attempts == 0
            }
        }
        list.add(job)
        return true
    }

    private fun dedupeKey(j: FsmJob): String? = when (j.action) {
        // BAST cukup satu antrean per tiket; job baru menggantikan yang belum dicoba.
        "bast" -> j.action
        // Checklist juga satu per tiket; perubahan berulang mengganti job lama.
        "checklist" -> j.action
        // Bukti hanya digabung untuk langkah/jenis yang sama; kombinasi lain
        // tetap boleh antre.
        "bukti" -> "bukti:${j.body.optString("langkah_key")}|${j.body.optString("jenis")}"
        else -> null
    }

    /** Job paling awal yang tidak gagal dan refs-nya sudah terpecahkan. */
    fun next(): FsmJob? {
        // Cascading first keeps next() from returning a job whose ref can no longer resolve.
        cascadeFailures()
        return list.firstOrNull { j -> !j.failed && j.needs().all { refs.containsKey(it) } }
    }

    /**
     * Job yang bergantung pada ref milik job gagal, atau pada ref yang tidak
     * lagi dikenal, ikut ditandai gagal.
     */
    private fun cascadeFailures() {
        // Repeats until nothing changes, because failing one job makes its ref dead for jobs
        // further down a chain (A fails, B needs A, C needs B).
        var changed = true
        while (changed) {
            changed = false
            val dead = list.filter { it.failed }.mapNotNull { it.ref }.toSet()
            val live = list.mapNotNull { it.ref }.toSet()
            list.replaceAll { j ->
                val missing = j.needs().any { it in dead || (it !in live && !refs.containsKey(it)) }
                if (j.failed || !missing) j else j.copy(
                    failed = true,
                    error = "Menunggu berkas lain yang gagal terkirim."
                ).also { changed = true }
            }
        }
    }

    /** Body siap kirim: semua ref diganti ID server yang sudah diketahui. */
    fun bodyFor(job: FsmJob): JSONObject {
        // Copies through a string so the queued body is never modified.
        val b = JSONObject(job.body.toString())
        for (r in job.needs()) {
            // Precondition: every ref is resolved, as next() ensures; otherwise this throws.
            val v = refs[r] ?: throw IllegalStateException("ref")
            // Only top-level values equal to the ref are swapped; nested values are left as they
            // are. Keys are copied first so put() does not disturb the iteration.
            for (k in b.keys().asSequence().toList()) if (b.opt(k) == r) b.put(k, v)
        }
        return b
    }

    sealed class Outcome {
        data class Done(val job: FsmJob, val json: JSONObject) : Outcome()
        data class Wait(val job: FsmJob) : Outcome()
        data class Failed(val job: FsmJob, val message: String) : Outcome()
    }

    fun result(
        jobId: String,
        status: Int,
        ok: Boolean,
        json: JSONObject,
        message: (Int, JSONObject) -> String
    ): Outcome? {
        // Returns null if the job has already left the queue.
        val i = list.indexOfFirst { it.id == jobId }
        if (i < 0) return null
        val j = list[i]
        if (ok) {
            list.removeAt(i)
            j.ref?.let { r ->
                val nested = json.optJSONObject("evidence")?.optLong("id")?.takeIf { it > 0 }
                val newId = nested ?: json.optLong("id").takeIf { it > 0 }
                // With no usable id, jobs that need this ref are failed directly.
                if (newId != null) refs[r] = newId
                else list.replaceAll { dependent ->
                    if (r !in dependent.needs()) dependent else dependent.copy(
                        failed = true,
                        error = "Server tidak mengembalikan nomor berkas."
                    )
                }
            }
            pruneRefs()
            return Outcome.Done(j, json)
        }
        if (transient(status)) {
            // The job stays eligible; only the attempt count and a message of at most 300
            // characters change.
            list[i] = j.copy(attempts = j.attempts + 1, error = message(status, json).take(300))
            return Outcome.Wait(list[i])
        }
        val msg = message(status, json).take(300)
        list[i] = j.copy(
            attempts = j.attempts + 1,
            failed = true,
            error = msg
        )
        // Propagates this failure to dependent jobs at once.
        cascadeFailures()
        return Outcome.Failed(list[i], msg)
    }

    private fun pruneRefs() {
        val needed = list.flatMap { it.needs() }.toHashSet()
        refs.keys.retainAll(needed)
    }

    fun retry(jobId: String) = list.replaceAll { j ->
        if (j.id == jobId || (j.failed && j.error == "Menunggu berkas lain yang gagal terkirim.")) {
            j.copy(failed = false, error = null)
        } else j
    }

    fun discard(jobId: String) {
        list.firstOrNull { it.id == jobId }?.let { failed ->
            list.removeAll { it.id == jobId || (failed.ref != null && failed.ref in it.needs()) }
            pruneRefs()
        }
    }
    fun discardTicket(ticketId: Long) {
        list.removeAll { it.ticketId == ticketId }
        pruneRefs()
    }

    fun json(): JSONObject = JSONObject()
        .put("v", 1)
        .put("jobs", JSONArray(list.map { it.json() }))
        .put("resolved", JSONObject().also { o -> refs.forEach { (k, v) -> o.put(k, v) } })

    companion object {
        const val MAX_JOBS = 40
        const val MAX_BYTES = 48L * 1024L * 1024L
        val ACTIONS = setOf("evidence", "bukti", "bast", "checklist")
        private val REF = Regex("@q_[a-z0-9]{8,32}")
        private val ID = Regex("q_[a-z0-9]{8,32}")
        fun isRef(s: String) = REF.matches(s)
        // Produces 16 characters from a 36-symbol set, inside the 8–32 length that ID accepts.
        fun newId(rnd: Random = SecureRandom()): String =
            "q_" + (1..16).map { "abcdefghijklmnopqrstuvwxyz0123456789"[rnd.nextInt(36)] }.joinToString("")
        fun refOf(id: String): String = "@$id"

        // Invalid jobs are skipped, only the first job with a given id is kept, and resolved
        // entries need a ref-shaped key and a positive id.
        fun parse(json: JSONObject?): FsmQueue {
            if (json == null) return FsmQueue()
            val jobs = mutableListOf<FsmJob>()
            val arr = json.optJSONArray("jobs")
            if (arr != null) for (i in 0 until arr.length()) {
                job(arr.optJSONObject(i))?.let { jobs.add(it) }
            }
            val refs = mutableMapOf<String, Long>()
            json.optJSONObject("resolved")?.let { o ->
                for (k in o.keys()) if (isRef(k)) {
                    val id = o.optLong(k)
                    if (id > 0) refs[k] = id
                }
            }
            return FsmQueue(jobs.distinctBy { it.id }, refs)
        }

        private fun job(o: JSONObject?): FsmJob? {
            if (o == null) return null
            val id = o.optString("id")
            val action = o.optString("action")
            val ticket = o.optLong("ticket_id")
            val body = o.optJSONObject("body") ?: return null
            val error = when (val value = o.opt("error")) {
                is String -> value.take(300)
                else -> null
            }
            // A malformed ref is dropped rather than rejecting the job; the label is cut to 80
            // characters and negative attempts become 0.
            if (ID.matches(id) && action in ACTIONS && ticket > 0) return FsmJob(
                id = id, ticketId = ticket, action = action, body = body,
                ref = (o.opt("ref") as? String)?.takeIf { isRef(it) },
                label = o.optString("label").take(80),
                createdAt = o.optLong("created_at"),
                attempts = o.optInt("attempts").coerceAtLeast(0),
                error = error, failed = o.optBoolean("failed")
            )
            return null
        }

        // Status 0, 408, 425, 429 and any status of 500 or above are retried; other statuses fail
        // the job for good.
        fun transient(status: Int) =
            status == 0 || status == 408 || status == 425 || status == 429 || status >= 500
    }
}
