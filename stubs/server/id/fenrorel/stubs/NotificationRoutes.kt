// Stand-in for the app's backend, company notifications: the list with its read state, marking read
// (each new one is pushed as a notif event on the live socket), the schedule audit a schedule-change
// notice points to, and the login ticket that opens the notification settings web page.
package id.fenrorel.stubs

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Collections
import java.util.WeakHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/** The notifications of one server; tests publish a fresh one with [publish]. */
class NotificationData(private val server: StandInServer) {
    class Item(val id: Long, val company: Long, val user: Long, val json: JSONObject) { var read = false }

    val items = mutableListOf<Item>()
    val audits = mutableMapOf<Long, JSONObject>()
    private val webCodes = mutableSetOf<String>()
    private var next = 900L

    /** A seeded day is counted from today in the company's zone. */
    private fun day(company: Long, offset: Int) = LocalDate.now(ZoneId.of(server.data.company(company).timezone)).plusDays(offset.toLong()).toString()

    init {
        val seeded = server.seed.optJSONObject("notifications")
        seeded?.optJSONArray("items")?.map { n ->
            val target = n.optJSONObject("target")?.let { JSONObject(it.toString()) }
            target?.optJSONArray("days")?.let { days ->
                target.put("dates", JSONArray((0 until days.length()).map { day(n.getLong("company"), days.getInt(it)) }))
                    .put("company_id", n.getLong("company")).put("user_id", n.getLong("user")).remove("days")
            }
            add(n.getLong("id"), n.getLong("company"), n.getLong("user"), n.getString("kind"), n.getString("title"), n.getString("body"),
                Instant.now().minusSeconds(60L * n.optLong("minutes_ago")), target)
        }
        seeded?.optJSONArray("audits")?.map { a ->
            audits[a.getLong("id")] = JSONObject(a.toString()).put("work_date", day(a.getLong("company"), a.getInt("day"))).put("published", true)
        }
    }

    private fun add(id: Long, company: Long, user: Long, kind: String, title: String, body: String, at: Instant, target: JSONObject?) =
        Item(id, company, user, JSONObject().put("id", id).put("company_id", company).put("user_id", user).put("kind", kind).put("title", title)
            .put("body", body).put("published_at", at.toString()).put("target", target ?: JSONObject.NULL)).also { items += it }

    /** A new notification for a user, pushed to that user's live connections. */
    @Synchronized
    fun publish(company: Long, user: Long, title: String, body: String, target: JSONObject? = null): Item =
        add(++next, company, user, "info", title, body, Instant.now(), target).also {
            server.chat.publish(company, setOf(user), "notif", "created", JSONObject().put("id", it.id))
        }

    @Synchronized
    fun list(s: StandInServer.Session, limit: Int): JSONObject {
        val own = items.filter { it.company == s.company.id && it.user == s.user.id }.sortedByDescending { it.json.getString("published_at") }
        return ok().put("unread", own.count { !it.read }).put("items", JSONArray(own.take(limit).map { JSONObject(it.json.toString()).put("read", it.read) }))
    }

    @Synchronized
    fun read(s: StandInServer.Session, id: Long): Boolean =
        items.firstOrNull { it.id == id && it.company == s.company.id && it.user == s.user.id }?.also { it.read = true } != null

    @Synchronized
    fun webCode(): String = ByteArray(16).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }.also { webCodes += it }

    @Synchronized
    fun useWebCode(code: String?) = webCodes.remove(code)
}

private val notificationData = Collections.synchronizedMap(WeakHashMap<StandInServer, NotificationData>())

val StandInServer.notifications: NotificationData get() = synchronized(notificationData) { notificationData.getOrPut(this) { NotificationData(this) } }

fun StandInServer.notificationRoutes(): List<StandInServer.Route> = listOf(
    StandInServer.Route("GET", Regex("/api/v1/notifications"), true) { x ->
        notifications.list(x.session!!, x.query("limit")?.toInt() ?: 20).reply()
    },
    StandInServer.Route("POST", Regex("/api/v1/notifications/read"), true) { x ->
        if (notifications.read(x.session!!, x.body.getLong("id"))) ok().reply() else fail(404, "NOT_FOUND", "Notifikasi tidak ditemukan.")
    },
    StandInServer.Route("GET", Regex("/api/v1/schedule/audit"), true) { x ->
        val audit = synchronized(notifications) { notifications.audits[x.query("id")?.toLongOrNull()] }
        if (audit == null || audit.getLong("company") != x.session!!.company.id) fail(404, "NOT_FOUND", "Catatan perubahan tidak ditemukan.")
        else JSONObject(audit.toString()).put("ok", true).reply()
    },
    StandInServer.Route("POST", Regex("/api/v1/web/tiket"), true) { _ ->
        ok().put("url", "/masuk/tiket?c=" + notifications.webCode()).reply()
    },
    StandInServer.Route("GET", Regex("/masuk/tiket"), false) { x ->
        if (!notifications.useWebCode(x.query("c"))) MockResponse().setResponseCode(410).setBody("<html><body>Tautan kedaluwarsa.</body></html>")
        else MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<html><body><h1>Pengaturan notifikasi</h1><p>Jadwal, SP dan informasi perusahaan.</p></body></html>")
    },
)
