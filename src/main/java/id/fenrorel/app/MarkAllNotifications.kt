package id.fenrorel.app

import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** Marks the unread notifications read one id at a time; MarkAllNotificationsNextHandler takes each reply. */
internal object MarkAllNotifications {
    fun next(activity: MainActivity, index: Ref.IntRef, ids: List<Long>, generation: Int, company: Long, user: Long, token: String?, complete: Boolean) {
        val id = ids.getOrNull(index.element) ?: return finish(activity, ids, complete, index, generation, company, user, token, "")
        activity.api.call("/api/v1/notifications/read", JSONObject().put("id", id),
            done = MarkAllNotificationsNextHandler(activity, index, ids, company, user, id, generation, token, complete))
    }

    /** An empty message means every id was marked; complete means the ids were all the unread ones. */
    fun finish(activity: MainActivity, ids: List<Long>, complete: Boolean, index: Ref.IntRef, generation: Int, company: Long, user: Long, token: String?, message: String) {
        activity.markingNotifications = false
        if (message.isNotEmpty()) activity.ui.message("Tandai dibaca", message)
        else if (complete) activity.acceptNotificationCount(JSONObject().put("unread", 0))
        activity.refreshNotifications()
    }
}
