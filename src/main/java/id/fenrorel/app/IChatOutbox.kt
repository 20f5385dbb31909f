/*
 * Tracks unsent messages by client ID: entries are added or restored, then removed by confirmed
 * once acknowledged.
 */
package id.fenrorel.app

import org.json.JSONObject

class IChatOutbox {
    private val rows = mutableMapOf<String, IChatPending>()

    /**
     * The body is copied, so later edits by the caller do not reach the queued entry.
     */
    fun add(room: Long, body: JSONObject): IChatPending = IChatPending(room, body = JSONObject(body.toString())).also { rows[it.clientId] = it }
    fun forRoom(room: Long) = rows.values.filter { it.room == room }
    fun confirmed(clientId: String) { rows.remove(clientId) }

    fun clear() { rows.clear() }

    fun restore(p: IChatPending) {
        // Accepts only 1 to 80 letters, digits, underscores or hyphens, which a UUID satisfies.
        require(Regex("[A-Za-z0-9_-]{1,80}").matches(p.clientId))
        rows[p.clientId] = p
    }

    fun all() = rows.values.toList()
}
