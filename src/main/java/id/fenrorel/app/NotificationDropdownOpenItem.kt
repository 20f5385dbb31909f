/*
 * Bound to one notification JSON item. Invoking it closes the dropdown and opens that item through
 * the activity.
 */
package id.fenrorel.app

import android.widget.PopupWindow
import org.json.JSONObject

class NotificationDropdownOpenItem(
    private val popup: PopupWindow,
    private val ui: NativeUi,
    private val item: JSONObject,
) : () -> Unit {
    override fun invoke() {
        popup.dismiss()
        ui.activity.openNotification(item)
    }
}
