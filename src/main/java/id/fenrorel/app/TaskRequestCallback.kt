/*
 * Completes a generic API request on the UI thread. It clears the busy flags for body-carrying
 * requests of the current session, drops replies whose scope no longer matches, and re-verifies
 * the session on 401. It marks the user as assigned when their own task list returned ticket rows,
 * then passes the reply to done.
 */
package id.fenrorel.app

import org.json.JSONObject

class TaskRequestCallback(
    private val activity: MainActivity,
    private val body: JSONObject?,
    private val generation: Int,
    private val view: Int,
    private val done: (ApiReply) -> Unit,
    private val path: String,
    private val method: String,
    private val company: Long,
    private val user: Long,
    private val token: String
) : (ApiReply) -> Unit {
    override fun invoke(reply: ApiReply) {
        activity.runOnUiThread {
            // Flags are released before the scope check, so a stale reply still ends the mutation
            // for this generation.
            if (body != null && generation == activity.sessionGeneration) {
                activity.working = false
                activity.mutation = false
            }
            if (!taskRequestCurrentScope(activity, generation, view, user, company, token)) return@runOnUiThread
            if (reply.status == 401) {
                activity.verifyServiceSession(generation, view, done)
                return@runOnUiThread
            }
            if (reply.success && IspGate.isOwnTaskListPath(path, method) &&
                IspGate.hasTicketRows(reply.json)
            ) {
                activity.ispMarkAssigned(company, user)
            }
            done(reply)
        }
    }
}
