/*
 * Bound to one IChatRoom. Invoking it closes the dropdown and opens that room by its id.
 */
package id.fenrorel.app

import android.widget.PopupWindow

class NotificationDropdownOpenRoom(
    private val popup: PopupWindow,
    private val ui: NativeUi,
    private val room: IChatRoom,
) : () -> Unit {
    override fun invoke() {
        popup.dismiss()
        ui.activity.openIChatRoom(room.id)
    }
}
