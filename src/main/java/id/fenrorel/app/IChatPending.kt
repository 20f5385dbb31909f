/*
 * Wraps one outgoing message. payload returns a fresh copy with room_id and client_id added, and
 * body stays unchanged.
 */
package id.fenrorel.app

import java.util.UUID
import org.json.JSONObject

data class IChatPending(
    val room: Long,
    val clientId: String = UUID.randomUUID().toString(),
    val body: JSONObject,
    var state: String = "pending",
    var error: String? = null,
) { fun payload() = JSONObject(body.toString()).put("room_id", room).put("client_id", clientId) }
