/*
 * Builds the create-task form from a recipient lookup reply, clearing the layout first. A failed
 * reply, or one without an employees array, shows a caption instead.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class TaskScreensCreateReply(
    private val layout: LinearLayout,
    private val screens: TaskScreens,
    private val prefill: JSONObject?
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        layout.removeAllViews()
        val employees = r.json.optJSONArray("employees")
        if (!r.success || employees == null) {
            screens.caption(layout, r.error ?: "Daftar penerima belum tersedia."); return
        }
        screens.compose(layout, r.json, prefill)
    }
}
