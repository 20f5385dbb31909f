package id.fenrorel.app

import org.json.JSONObject

/** The open live-chat thread and its messages as the last good read gave them. */
class ChatTimeline(val threadId: Long) {
    var thread: ChatThread? = null
        private set
    var messages: List<ChatMessage> = emptyList()
        private set

    /** Takes a thread read; a reply about another thread or with a malformed row changes nothing. */
    fun merge(j: JSONObject) {
        val next = ChatThread.parse(j.getJSONObject("thread"))
        require(next.id == threadId)
        val rows = BusinessRecords.rows(j, "messages").map(ChatMessage::parse)
        thread = next
        messages = rows
    }
}
