/*
 * A callback that hands one notification item to the activity to open.
 */
package id.fenrorel.app

import org.json.JSONObject

class NotificationsOpenItemJson(
    private val ui: NativeUi,
    private val item: JSONObject,
) : () -> Unit {
    override fun invoke() {
        ui.activity.openNotification(item)
    }
}
