/*
 * Builds a chat message from server JSON, checks that it belongs to the expected room, and hides
 * the content of retracted messages.
 */
package id.fenrorel.app

import java.time.Instant
import org.json.JSONObject

data class IChatMessage(
    val id: Long,
    val mine: Boolean,
    val kind: String,
    val body: String,
    val retracted: Boolean,
    val at: Instant?,
    val raw: JSONObject,
) {
    companion object {
        fun parse(j: JSONObject, room: Long): IChatMessage {
            val id = IChatContract.id(j.opt("id")) ?: error("Message ID")
            require(IChatContract.id(j.opt("room_id")) == room)
            // Both flags must be real JSON booleans, because getBoolean alone would also accept
            // strings such as "true".
            require(j.opt("mine") is Boolean && j.opt("retracted") is Boolean)
            val removed = j.getBoolean("retracted")
            // Copying through toString means the stripping below never changes the caller's
            // object.
            val base = JSONObject(j.toString())
            // For a retracted message, the copy drops file, location and reply_to and blanks body,
            // so raw keeps none of the withdrawn content.
            val safe = if (!removed) base else base.apply { remove("file"); remove("location"); remove("reply_to"); put("body", "") }
            return IChatMessage(id, j.getBoolean("mine"), j.getString("kind"), if (removed) "Pesan ini telah ditarik." else j.label("body", fallback = ""), removed, IChatContract.messageTime(j), safe)
        }
    }
}
