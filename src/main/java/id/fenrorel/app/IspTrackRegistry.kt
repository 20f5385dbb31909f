/*
 * Holds ISP task ids for one company and user pair at a time. Adding under a different pair first
 * discards the old ids, and lookups for any other pair see nothing.
 */
package id.fenrorel.app

object IspTrackRegistry {
    private var scope: Pair<Long, Long>? = null
    private val ids = LinkedHashSet<Long>()

    @Synchronized fun add(company: Long, user: Long, id: Long): Boolean {
        if (company <= 0 || user <= 0 || id <= 0) return false
        if (scope != company to user) { ids.clear(); scope = company to user }
        return ids.add(id)
    }

    @Synchronized fun remove(id: Long): Boolean = ids.remove(id)

    @Synchronized fun ids(company: Long, user: Long): Set<Long> =
        if (scope == company to user) ids.toSet() else emptySet()

    @Synchronized fun allowed(company: Long, user: Long, id: Long): Boolean =
        scope == company to user && id in ids

    /**
     * Returns the ids held before clearing.
     */
    @Synchronized fun clear(): List<Long> { val old = ids.toList(); ids.clear(); scope = null; return old }
}
