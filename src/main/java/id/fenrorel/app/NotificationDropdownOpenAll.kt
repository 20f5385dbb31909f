/*
 * Closes the dropdown popup, then navigates the activity to the "Notifikasi" destination.
 */
package id.fenrorel.app

import android.widget.PopupWindow

class NotificationDropdownOpenAll(
    private val popup: PopupWindow,
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        popup.dismiss()
        ui.activity.navigate("Notifikasi")
    }
}
