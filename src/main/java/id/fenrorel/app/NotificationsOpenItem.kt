/*
 * Bound to one notification JSON item. Invoking it opens that item through the activity.
 */
package id.fenrorel.app

import org.json.JSONObject

class NotificationsOpenItem(
    private val ui: NativeUi,
    private val item: JSONObject,
) : () -> Unit {
    override fun invoke() {
        ui.activity.openNotification(item)
    }
}
