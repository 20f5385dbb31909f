/*
 * Sends a clear request for the current room and does nothing when no room is set;
 * RoomClearCallback handles the reply.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class RoomClearAction(
    private val screens: IChatScreens,
) : () -> Unit {
    override fun invoke() {
        val id = screens.roomId ?: return
        screens.request("/api/v1/chat/clear", JSONObject().put("room_id", id), RoomClearCallback(screens))
    }
}
