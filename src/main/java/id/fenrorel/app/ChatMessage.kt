/*
 * Builds a chat message from a JSON object; parse throws IllegalArgumentException when dir is
 * neither in nor out, or when body is not a JSON string.
 */
package id.fenrorel.app

import org.json.JSONObject

data class ChatMessage(
    val id: Long,
    val direction: String,
    val type: String,
    val body: String,
    val author: String?,
    val at: String,
) {
    companion object {
        fun parse(j: JSONObject): ChatMessage {
            val dir = BusinessRecords.string(j, "dir")
            require(dir in setOf("in", "out"))
            require(j.get("body") is String)
            return ChatMessage(BusinessRecords.id(j), dir, BusinessRecords.string(j, "type"),
                j.getString("body"), BusinessRecords.optional(j, "uname"), BusinessRecords.string(j, "at"))
        }
    }
}
