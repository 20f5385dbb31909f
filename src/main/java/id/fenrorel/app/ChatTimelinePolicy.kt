package id.fenrorel.app

/** Which fetched messages count as new arrivals, and when the thread follows the newest message. */
internal object ChatTimelinePolicy {
    /** Others' messages above the newest one held before; a first, older or focused load brings none. */
    fun arrivals(incoming: List<IChatMessage>, newestBeforeMerge: Long?, initial: Boolean, olderOrFocused: Boolean): List<IChatMessage> =
        if (initial || olderOrFocused) emptyList() else incoming.filter { !it.mine && !it.retracted && it.id > (newestBeforeMerge ?: 0L) }

    /** An older page never moves the view; the first load and a forced one go to the newest, others only from the bottom. */
    fun followLatest(initial: Boolean, older: Boolean, atBottom: Boolean, forceLatest: Boolean): Boolean =
        !older && (initial || forceLatest || atBottom)
}
