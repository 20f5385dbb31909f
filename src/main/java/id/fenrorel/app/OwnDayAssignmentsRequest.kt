/*
 * Adapts activity.request to a plain function type, passing the key and the done callback as named
 * arguments.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class OwnDayAssignmentsRequest(private val activity: MainActivity) :
    (String, JSONObject, String, (ApiReply) -> Unit) -> Unit {
    override fun invoke(
        path: String,
        body: JSONObject,
        key: String,
        done: (ApiReply) -> Unit
    ) {
        activity.request(path, body, key = key, done = done)
    }
}
