/*
 * Handles a fresh ApiReply for the open notification dropdown. It stores the reply in the shared
 * holder, may update the activity's notification count, and redraws the dropdown.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import kotlin.jvm.internal.Ref

class NotificationDropdownRefreshed(
    private val popup: PopupWindow,
    private val info: Ref.ObjectRef<ApiReply?>,
    private val ui: NativeUi,
    private val items: LinearLayout,
    private val footer: LinearLayout,
    private val infoTab: TextView,
    private val chatTab: TextView,
    private val manuallySelected: Ref.BooleanRef,
    private val chats: Ref.BooleanRef,
    private val status: TextView,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // Replies arriving after the dropdown was closed are ignored.
        if (!popup.isShowing) return
        info.element = r
        // The count is taken only from a successful reply that carries an "items" array. A failed
        // or malformed reply is still stored and rendered.
        if (r.success && r.json.optJSONArray("items") != null) {
            ui.activity.acceptNotificationCount(r.json)
        }
        NativeUi.notificationDropdownRender(popup, items, footer, info, ui, infoTab, chatTab, manuallySelected, chats, status)
    }
}
