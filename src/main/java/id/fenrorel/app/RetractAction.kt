/*
 * Sends a retract request for one message id, and RetractReply handles the outcome.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class RetractAction(
    private val s: IChatScreens,
    private val m: IChatMessage,
) : () -> Unit {
    override fun invoke() {
        s.request(
            "/api/v1/chat/retract",
            JSONObject().put("message_id", m.id),
            RetractReply(s),
        )
    }
}
