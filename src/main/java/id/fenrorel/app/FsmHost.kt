/*
 * Host callbacks the FSM code relies on: a visibility check, requests that return a cancellable
 * Call, route opening, and face capture.
 */
package id.fenrorel.app

import okhttp3.Call
import org.json.JSONObject

interface FsmHost {
    fun fsmVisible(): Boolean
    fun fsmRequest(path: String, body: JSONObject?, done: (ApiReply) -> Unit): Call?
    fun fsmOpen(route: String)
    fun fsmFaceCapture(cancel: () -> Unit, done: (List<String>?) -> Unit)
}
