/*
 * Calls TaskLocationSession.dutyStop, then posts an empty JSON body to the logout endpoint, with
 * LogoutReplyHandler handling the reply.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class LogoutAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        TaskLocationSession.dutyStop("Siaga mati · lokasi tidak dibagikan")
        activity.request("/api/v1/auth/logout", JSONObject(), done = LogoutReplyHandler(activity))
    }
}
