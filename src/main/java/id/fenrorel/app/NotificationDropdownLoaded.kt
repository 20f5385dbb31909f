/*
 * Success callback for the notification dropdown. It wraps the received JSON in an ApiReply and
 * redraws the dropdown through NativeUi.notificationDropdownRender, using the popup, views and
 * flags it was built with.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class NotificationDropdownLoaded(
    private val info: Ref.ObjectRef<ApiReply?>,
    private val popup: PopupWindow,
    private val items: LinearLayout,
    private val footer: LinearLayout,
    private val ui: NativeUi,
    private val infoTab: TextView,
    private val chatTab: TextView,
    private val manuallySelected: Ref.BooleanRef,
    private val chats: Ref.BooleanRef,
    private val status: TextView,
) : (JSONObject) -> Unit {
    override fun invoke(reply: JSONObject) {
        // The callback receives only a body, so it supplies the status 200. The holder is set
        // before rendering because the same holder is passed to the render call.
        info.element = ApiReply(200, reply)
        NativeUi.notificationDropdownRender(popup, items, footer, info, ui, infoTab, chatTab, manuallySelected, chats, status)
    }
}
