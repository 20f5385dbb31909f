package id.fenrorel.app

/** The unread rooms in one line, e.g. "5 pesan di 2 percakapan", and their message count. */
internal class ChatUnreadSummary(val label: String, val messages: Long) {
    companion object {
        fun from(rooms: List<IChatRoom>): ChatUnreadSummary {
            val messages = rooms.sumOf { it.unread.toLong() }
            return ChatUnreadSummary("$messages pesan di ${rooms.size} percakapan", messages)
        }
    }
}
