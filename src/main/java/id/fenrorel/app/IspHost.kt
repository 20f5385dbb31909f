/*
 * Declares what a host supplies: JSON requests with an optional idempotency key, image loading, a
 * tracking switch per task and a visibility check.
 */
package id.fenrorel.app

import android.graphics.Bitmap
import okhttp3.Call
import org.json.JSONObject

interface IspHost {
    fun ispRequest(
        path: String,
        body: JSONObject? = null,
        idempotencyKey: String? = null,
        done: (ApiReply) -> Unit,
    ): Call?
    fun ispImage(path: String, done: (Bitmap?) -> Unit)
    fun ispTrack(taskId: Long, on: Boolean)
    fun ispVisible(): Boolean
}
