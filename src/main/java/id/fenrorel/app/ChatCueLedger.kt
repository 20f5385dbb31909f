package id.fenrorel.app

/** Bounded process-local deduplication of cue keys. */
internal class ChatCueLedger {
    private val seen = linkedSetOf<String>()
    fun claim(key: String): Boolean {
        // Only the first claim of a key succeeds; the oldest keys are dropped beyond 512.
        if (!seen.add(key)) return false
        // The linked set keeps insertion order, so first() is the oldest key.
        while (seen.size > 512) seen.remove(seen.first())
        return true
    }
}
