/*
 * When invoked, sends an invite_all group mutation through the screens.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class RoomInviteAllAction(
    private val screens: IChatScreens,
) : () -> Unit {
    override fun invoke() {
        screens.groupMutation(JSONObject().put("action", "invite_all"))
    }
}
