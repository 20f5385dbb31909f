// Stand-in for the backend's business services of one company: hotel rooms and housekeeping tasks, live chat with
// customers, WhatsApp Studio. Data comes from seed.json's "business"; times count back from now. Replies, hand-overs,
// resolutions and disconnects are stored, so the next read shows them.
package id.fenrorel.stubs

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

fun StandInServer.businessRoutes(): List<StandInServer.Route> {
    val b = seed.getJSONObject("business")
    val company = b.getLong("company")
    val zone = ZoneId.of(data.company(company).timezone)
    fun at(minutesAgo: Long = 0): String = Instant.now().minusSeconds(minutesAgo * 60).atZone(zone).toOffsetDateTime().toString()
    fun held(rows: JSONArray) = rows.map { it.put("at", at(it.optLong("minutes_ago"))) }.toMutableList()
    val rooms = b.getJSONArray("rooms").map { it }
    val tasks = held(b.getJSONArray("tasks"))
    var lastId = 0L
    val threads = b.getJSONArray("threads").map { t -> t.also { held(it.getJSONArray("messages")).forEach { m -> m.put("id", ++lastId) } } }
    val channels = b.getJSONArray("wa_channels").map { c -> c.also { held(it.getJSONArray("events")) } }
    val messages = held(b.getJSONArray("wa_messages"))
    fun notFound() = fail(404, "NOT_FOUND", "Tidak ditemukan")

    fun messagesOf(t: JSONObject) = t.getJSONArray("messages").map { it }
    fun thread(t: JSONObject) = JSONObject(t, arrayOf("id", "visitor", "channel", "status", "mode")).put("last_at", messagesOf(t).last().getString("at"))
    fun channel(c: JSONObject) = JSONObject(c, arrayOf("id", "label", "branch", "phone", "state", "stateLabel", "subscription", "canSend", "sendBlock", "lastError"))
        .put("paidUntil", LocalDate.now(zone).plusDays(c.getLong("paid_days")).toString())
    fun threadOf(x: StandInServer.Exchange) = threads.firstOrNull { it.getLong("id") == x.body.optLong("thread_id") }
    fun channelOf(id: Long) = channels.firstOrNull { it.getLong("id") == id }
    fun rows(items: List<JSONObject>) = JSONArray(items.map { JSONObject(it, arrayOf("id", "conversationId", "channelId", "contactName", "direction", "type", "body", "at", "status", "errorLabel")) })
    fun text(x: StandInServer.Exchange) = x.body.optString("text").trim().ifEmpty { null }
    fun blank() = fail(422, "VALIDATION_FAILED", "Pesan tidak boleh kosong.")

    /** A chat action on a thread the app names in the body; the changed thread is the reply. */
    fun chatAction(action: (StandInServer.Exchange, JSONObject) -> MockResponse?): (StandInServer.Exchange) -> MockResponse = { x ->
        threadOf(x)?.let { t -> action(x, t) ?: ok().put("thread", thread(t)).reply() } ?: notFound()
    }

    fun route(method: String, path: String, handle: (StandInServer.Exchange) -> MockResponse) = StandInServer.Route(method, Regex(path), true) { x ->
        if (x.session!!.company.id != company) fail(403, "MODULE_DISABLED", "Layanan tidak aktif untuk perusahaan ini.")
        else synchronized(b) { handle(x) }
    }

    return listOf(
        route("GET", "/api/v1/hotel/rooms") { ok().put("rooms", JSONArray(rooms)).reply() },
        route("GET", "/api/v1/hotel/tasks") { x ->
            val own = tasks.filter { it.getLong("user") == x.session!!.user.id }
            ok().put("tasks", JSONArray(own.map { JSONObject(it, arrayOf("id", "rcode", "kind", "status", "aname")).put("created_at", it.getString("at")) })).reply()
        },
        route("GET", "/api/v1/chat/threads") { x ->
            val q = x.query("q").orEmpty().trim()
            val shown = threads.filter { t ->
                when (x.query("filter").orEmpty()) {
                    "open", "resolved" -> t.getString("status") == x.query("filter")
                    "mine" -> t.optLong("user") == x.session!!.user.id
                    else -> true
                } && (t.getString("visitor").contains(q, true) || messagesOf(t).any { it.getString("body").contains(q, true) })
            }.map(::thread).sortedByDescending { it.getString("last_at") }
            ok().put("threads", JSONArray(shown.take(x.query("limit")?.toInt() ?: 100))).reply()
        },
        route("GET", "/api/v1/chat/threads/(\\d+)") { x ->
            val t = threads.firstOrNull { it.getLong("id") == x.match.groupValues[1].toLong() } ?: return@route notFound()
            val shown = messagesOf(t).takeLast(x.query("limit")?.toInt() ?: 500)
            ok().put("thread", thread(t)).put("messages", JSONArray(shown.map { JSONObject(it, arrayOf("id", "dir", "type", "body", "uname", "at")) })).reply()
        },
        route("POST", "/api/v1/chat/reply", chatAction { x, t ->
            val body = text(x) ?: return@chatAction blank()
            t.getJSONArray("messages").put(JSONObject().put("id", ++lastId).put("dir", "out").put("type", "text").put("body", body)
                .put("uname", x.session!!.user.name).put("at", at()))
            null
        }),
        route("POST", "/api/v1/chat/handover", chatAction { x, t -> t.put("mode", x.body.getString("mode")).put("user", x.session!!.user.id); null }),
        route("POST", "/api/v1/chat/resolve", chatAction { x, t -> t.put("status", if (x.body.getBoolean("done")) "resolved" else "open"); null }),
        route("GET", "/api/v1/wa/updates") { x ->
            val since = x.query("since")?.toLong() ?: 0L
            val newer = messages.filter { it.getLong("id") > since }.sortedBy { it.getLong("id") }
            val page = newer.take(x.query("limit")?.toInt() ?: 200)
            ok().put("messages", rows(page)).put("cursor", page.lastOrNull()?.getLong("id") ?: since).put("hasMore", newer.size > page.size).reply()
        },
        route("GET", "/api/v1/wa/conversations/(\\d+)") { x ->
            val before = x.query("before")?.toLong() ?: Long.MAX_VALUE
            val older = messages.filter { it.getLong("conversationId") == x.match.groupValues[1].toLong() && it.getLong("id") < before }.sortedBy { it.getLong("id") }
            if (older.isEmpty() && before == Long.MAX_VALUE) return@route notFound()
            val page = older.takeLast(x.query("limit")?.toInt() ?: 100)
            ok().put("messages", rows(page)).put("nextBefore", if (older.size > page.size) page.first().getLong("id") else JSONObject.NULL).reply()
        },
        route("POST", "/api/v1/wa/conversations/(\\d+)/reply") { x ->
            val last = messages.lastOrNull { it.getLong("conversationId") == x.match.groupValues[1].toLong() } ?: return@route notFound()
            val body = text(x) ?: return@route blank()
            if (last.getLong("channelId") != x.body.optLong("channelId")) return@route fail(422, "VALIDATION_FAILED", "Perangkat tidak sesuai percakapan.")
            if (!channelOf(last.getLong("channelId"))!!.getBoolean("canSend")) return@route fail(409, "CONFLICT", "Perangkat belum dapat mengirim pesan.")
            val sent = JSONObject(last, arrayOf("conversationId", "channelId", "contactName")).put("id", messages.maxOf { it.getLong("id") } + 1)
                .put("direction", "out").put("type", "text").put("body", body).put("at", at()).put("status", "sent")
            messages.add(sent)
            ok().put("message", rows(listOf(sent)).getJSONObject(0)).reply()
        },
        route("GET", "/api/v1/wa/channels") { ok().put("channels", JSONArray(channels.map(::channel))).reply() },
        route("GET", "/api/v1/wa/channels/(\\d+)") { x ->
            val c = channelOf(x.match.groupValues[1].toLong()) ?: return@route notFound()
            ok().put("channel", channel(c)).put("events", JSONArray(c.getJSONArray("events").map { it }.reversed())).reply()
        },
        route("POST", "/api/v1/wa/channels/(\\d+)/disconnect") { x ->
            val c = channelOf(x.match.groupValues[1].toLong()) ?: return@route notFound()
            if (c.getString("state") == "disconnected") return@route fail(409, "CONFLICT", "Perangkat sudah terputus.")
            c.put("state", "disconnected").put("stateLabel", "Terputus").put("canSend", false)
                .put("sendBlock", JSONObject().put("label", "Perangkat terputus. Hubungkan ulang sebelum membalas."))
            c.getJSONArray("events").put(JSONObject().put("event", "Diputus").put("detail", "Oleh ${x.session!!.user.name}").put("at", at()))
            ok().put("channel", channel(c)).reply()
        },
    )
}
