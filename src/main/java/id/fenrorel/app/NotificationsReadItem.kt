/*
 * Marks one notification read by passing its raw "id" value, which is null when absent.
 */
package id.fenrorel.app

import org.json.JSONObject

class NotificationsReadItem(
    private val ui: NativeUi,
    private val item: JSONObject,
) : () -> Unit {
    override fun invoke() {
        ui.activity.readNotification(item.opt("id"))
    }
}
