/*
 * Closes the dropdown popup first, then asks the activity to open the chat inbox.
 */
package id.fenrorel.app

import android.widget.PopupWindow

class NotificationDropdownOpenInbox(
    private val popup: PopupWindow,
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        popup.dismiss()
        ui.activity.openIChatInbox()
    }
}
