package id.fenrorel.app

import org.json.JSONObject

/** A live-chat thread with a customer; every field but the id may be missing. */
data class ChatThread(
    val id: Long,
    val visitor: String?,
    val channel: String?,
    val status: String?,
    /** From last_at. */
    val lastAt: String?,
    val mode: String?,
) {
    companion object {
        fun parse(j: JSONObject) = ChatThread(
            BusinessRecords.id(j),
            BusinessRecords.optional(j, "visitor"),
            BusinessRecords.optional(j, "channel"),
            BusinessRecords.optional(j, "status"),
            BusinessRecords.optional(j, "last_at"),
            BusinessRecords.optional(j, "mode"),
        )
    }
}
