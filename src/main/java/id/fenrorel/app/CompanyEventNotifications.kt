package id.fenrorel.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.time.Instant
import okhttp3.Call
import org.json.JSONObject

/**
 * The company's notification feed beside IChatRealtime: read every minute while shown and at each
 * notif event; an unread item published since [start] and not seen before is posted on the phone.
 */
internal class CompanyEventNotifications(
    private val context: Context,
    private val api: ApiClient,
    private val company: Long,
    private val user: Long,
    private val employee: () -> Long,
    private val active: () -> Boolean,
    private val notify: (JSONObject?, Boolean) -> Unit,
    private val terminated: (Int) -> Unit,
    private val start: Instant,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val seen = mutableSetOf<Long>()
    private val poll = Runnable { refresh() }
    private var call: Call? = null
    /** A refresh asked for while one is on its way runs again after it, so no event is missed. */
    private var again = false
    private var foreground = true
    private var stopped = false

    fun refresh() {
        if (stopped || !active()) return
        if (call != null) { again = true; return }
        call = api.call("/api/v1/notifications?limit=20") { reply ->
            handler.post {
                call = null
                if (stopped || !active()) return@post
                if (reply.status == 401) { stop(); terminated(401); return@post }
                if (reply.success) reply.json.records("items").forEach { item ->
                    val id = NotificationContract.id(item.opt("id")) ?: return@forEach
                    val fresh = item.opt("read") != true && IChatContract.instant(item, "published_at")?.isBefore(start) == false && seen.add(id)
                    if (fresh) { PhoneNotifications.post(context, company, user, item, employee()); notify(item, true) }
                }
                handler.removeCallbacks(poll)
                if (again) { again = false; refresh() } else if (foreground) handler.postDelayed(poll, 60_000L)
            }
        }
    }

    fun foreground(value: Boolean) {
        foreground = value
        handler.removeCallbacks(poll)
        if (value) refresh()
    }

    fun stop() {
        stopped = true
        handler.removeCallbacks(poll)
        call?.cancel(); call = null
    }
}
