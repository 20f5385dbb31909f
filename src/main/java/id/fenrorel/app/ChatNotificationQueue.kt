/*
 * Queues chat message events for notification in arrival order, keyed by message id. offer filters
 * and stores events, claim marks up to limit ids busy, and finish releases an id, recording
 * completed ones so repeat offers are dropped.
 */
package id.fenrorel.app

import java.time.Instant

class ChatNotificationQueue(private val since: Instant) {
    private val pending = linkedMapOf<Long, IChatEvent>()
    private val busy = mutableSetOf<Long>()
    private val finished = mutableSetOf<Long>()

    fun offer(event: IChatEvent, now: Instant) {
        val id = IChatContract.id(event.data.opt("message_id")) ?: return
        val at = event.at
        if (id == Long.MAX_VALUE || event.topic != "chat" || event.event != "message" || at == null) return
        // Drops events before since, more than 30 seconds ahead of now, or already finished.
        if (at < since || at > now.plusSeconds(30) || id in finished) return
        pending.putIfAbsent(id, event)
        // Above 256 entries, evicts the oldest non-busy event and stops if every entry is busy.
        while (pending.size > 256) pending.keys.firstOrNull { it !in busy }?.let(pending::remove) ?: return
    }

    fun claim(limit: Int = 4): List<IChatEvent> = pending.filterKeys { it !in busy }.entries
        .take((limit - busy.size).coerceAtLeast(0)).map { busy += it.key; it.value }

    fun finish(id: Long, complete: Boolean) { busy -= id; if (complete) { pending.remove(id); finished += id
        while (finished.size > 2048) finished.remove(finished.first()) } }

    fun isPending(id: Long) = id in pending
    fun retract(id: Long) { finish(id, true) }
    fun clear() { pending.clear(); busy.clear(); finished.clear() }
}
