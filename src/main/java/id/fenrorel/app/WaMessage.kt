/*
 * Parses one message row and rejects it unless direction, status and body pass checks; contactName
 * and errorLabel become contact and error.
 */
package id.fenrorel.app

import org.json.JSONObject

data class WaMessage(
    val id: Long,
    val conversationId: Long,
    val channelId: Long,
    val contact: String?,
    val direction: String,
    val type: String,
    val body: String,
    val at: String,
    val status: String,
    val error: String?,
) {
    companion object {
        fun parse(j: JSONObject): WaMessage {
            val direction = Wire.text(j, "direction")
            // Any direction other than "in" or "out" throws IllegalArgumentException and aborts
            // the whole row.
            require(direction in setOf("in", "out"))
            val status = Wire.text(j, "status")
            // Only these ten statuses are accepted, so a status outside this set makes parse throw
            // instead of passing it through.
            require(
                status in setOf(
                    "received", "queued", "failed", "unknown",
                    "cancelled", "suppressed", "sent",
                    "delivered", "read", "pending",
                ),
            )
            // get throws JSONException when body is missing, and a JSON null or a number fails the
            // is String check; an empty string is allowed.
            require(j.get("body") is String)
            return WaMessage(
                Wire.long(j, "id", 1L),
                Wire.long(j, "conversationId", 1L),
                Wire.long(j, "channelId", 1L),
                Wire.optional(j, "contactName"),
                direction,
                Wire.text(j, "type"),
                j.getString("body"),
                Wire.text(j, "at"),
                status,
                Wire.optional(j, "errorLabel"),
            )
        }
    }
}
