/*
 * Keeps at most 500 messages ordered by id, and merges update pages and history into the same map
 * while tracking the update cursor.
 */
package id.fenrorel.app

import org.json.JSONObject

class WaTimeline {
    private val messages = sortedMapOf<Long, WaMessage>()
    var cursor: Long = 0
        private set

    fun all(): List<WaMessage> = messages.values.toList()

    fun mergeUpdates(j: JSONObject): Boolean {
        val incoming = Wire.rows(j, "messages").map(WaMessage::parse)
        val next = Wire.long(j, "cursor")
        val more = j.get("hasMore")
        require(more is Boolean)
        // When hasMore is true, the cursor must change, or a loop on the return value would fetch
        // the same page forever; on failure nothing is merged.
        require(!more || next != cursor) { "Cursor did not advance" }
        add(incoming)
        cursor = next
        return more
    }

    fun add(rows: List<WaMessage>) {
        rows.forEach { messages[it.id] = it }
        // A duplicate id replaces the earlier message; with 502 entries, the two lowest ids are
        // dropped.
        while (messages.size > 500) messages.remove(messages.firstKey())
    }

    fun history(j: JSONObject, conversation: Long, channel: Long): List<WaMessage> {
        val rows = Wire.rows(j, "messages").map(WaMessage::parse)
        // One foreign row rejects the whole page before anything is added.
        require(rows.all { it.conversationId == conversation && it.channelId == channel })
        add(rows)
        return rows
    }
}
