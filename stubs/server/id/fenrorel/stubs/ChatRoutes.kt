// Stand-in for the app's backend, iChat part: rooms, members and messages in memory with their
// receipts, and the live socket (a ticket, then a WebSocket on the same HTTPS port) that pushes each
// event to the connections of the users it is for; /api/v1/ws/since replays what a cursor missed.
package id.fenrorel.stubs

import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Collections
import java.util.WeakHashMap
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

/** The chat data of one server; tests post as another member through [send] and cut the sockets with [dropSockets]. */
class ChatData(private val server: StandInServer) {
    class Room(val id: Long, val company: Long, val kind: String, val name: String, val members: MutableSet<Long>, val managers: Set<Long>)
    class Message(val id: Long, val room: Long, val from: Long, val kind: String, val body: String, val at: Instant,
                  val clientId: String?, val location: JSONObject?, val photo: ByteArray?) { var retracted = false }
    class Event(val id: Long, val company: Long, val users: Set<Long>, val json: JSONObject)

    val rooms = mutableListOf<Room>()
    val messages = mutableListOf<Message>()
    val events = mutableListOf<Event>()
    /** How often a client asked for missed events. */
    var replays = 0
    // Cursors start at the clock, so a cursor a phone kept from an earlier server is always behind.
    private var cursor = System.currentTimeMillis()
    private var nextMessage = 1000L
    private val delivered = mutableMapOf<Pair<Long, Long>, Long>()
    private val read = mutableMapOf<Pair<Long, Long>, Long>()
    private val cleared = mutableMapOf<Pair<Long, Long>, Long>()
    private val tickets = mutableMapOf<String, StandInServer.Session>()
    private val sockets = Collections.synchronizedMap(mutableMapOf<WebSocket, StandInServer.Session>())

    init {
        server.seed.optJSONObject("chat")?.optJSONArray("rooms")?.map { r ->
            val members = (0 until r.getJSONArray("members").length()).map { r.getJSONArray("members").getLong(it) }
            val room = Room(r.getLong("id"), r.getLong("company"), r.getString("kind"), r.optString("name"), members.toMutableSet(),
                r.optJSONArray("managers")?.let { a -> (0 until a.length()).map(a::getLong).toSet() }.orEmpty())
            rooms += room
            // A member's live location shared before the history, still active.
            r.optJSONObject("live_location")?.let { l ->
                messages += Message(nextMessage++, room.id, l.getLong("from"), "live_location", "", Instant.now().minusSeconds(7200), null, l.getJSONObject("location").put("active", true), null)
            }
            // Seeded history is already read by everyone.
            repeat(r.optInt("history")) { i ->
                messages += Message(nextMessage++, room.id, r.getLong("from"), "text", "Pesan ke-${i + 1}", Instant.now().minusSeconds(3600L - i), null, null, null)
            }
            members.forEach { read[it to room.id] = nextMessage - 1; delivered[it to room.id] = nextMessage - 1 }
        }
    }

    private fun user(id: Long) = server.data.users.first { it.id == id }

    fun room(id: Long, s: StandInServer.Session): Room? = rooms.firstOrNull { it.id == id && it.company == s.company.id && s.user.id in it.members }

    @Synchronized
    fun visible(room: Room, user: Long) = messages.filter { it.room == room.id && it.id > (cleared[user to room.id] ?: 0L) }

    fun message(m: Message, viewer: Long): JSONObject = JSONObject().put("id", m.id).put("room_id", m.room).put("mine", m.from == viewer)
        .put("retracted", m.retracted).put("kind", m.kind).put("body", if (m.retracted) "" else m.body)
        .put("created_at_ms", m.at.toEpochMilli()).put("sender_name", user(m.from).name).apply {
            if (!m.retracted) {
                m.location?.let { put("location", it) }
                m.photo?.let { put("file", JSONObject().put("name", "foto.jpg").put("mime", "image/jpeg").put("size", it.size)) }
            }
        }

    @Synchronized
    fun roomJson(room: Room, viewer: Long): JSONObject {
        val shown = visible(room, viewer)
        val name = if (room.kind == "dm") user(room.members.first { it != viewer }).name else room.name
        return JSONObject().put("id", room.id).put("kind", room.kind).put("name", name)
            .put("unread", shown.count { it.from != viewer && !it.retracted && it.id > (read[viewer to room.id] ?: 0L) })
            .put("last_message", shown.lastOrNull()?.let { message(it, viewer) } ?: JSONObject.NULL)
    }

    /** Stores a message (once per client_id) and tells the other members. */
    @Synchronized
    fun send(from: Long, room: Room, kind: String, body: String, clientId: String? = null, location: JSONObject? = null, photo: ByteArray? = null): Message {
        messages.firstOrNull { clientId != null && it.clientId == clientId && it.from == from }?.let { return it }
        val m = Message(nextMessage++, room.id, from, kind, body, Instant.now(), clientId, location, photo)
        messages += m
        publish(room.company, room.members - from, "chat", "message", JSONObject().put("room_id", room.id).put("message_id", m.id)
            .put("kind", room.kind).put("push", true).put("mention", false))
        return m
    }

    /** A member's phone read the room up to its newest message (delivered) or showed it (read). */
    @Synchronized
    fun mark(user: Long, room: Room, upto: Long, seen: Boolean) {
        delivered.merge(user to room.id, upto, ::maxOf)
        if (seen) read.merge(user to room.id, upto, ::maxOf)
        publish(room.company, room.members - user, "chat", "read", JSONObject().put("room_id", room.id).put("user_id", user))
    }

    @Synchronized
    fun clear(user: Long, room: Room) { messages.lastOrNull { it.room == room.id }?.let { cleared[user to room.id] = it.id; read.merge(user to room.id, it.id, ::maxOf) } }

    @Synchronized
    fun receipt(m: Message, room: Room): JSONObject {
        val others = room.members - m.from
        fun list(f: (Long) -> Boolean) = JSONArray(others.filter(f).map { JSONObject().put("user_id", it) })
        val readers = others.filter { (read[it to room.id] ?: 0L) >= m.id }
        val got = others.filter { it !in readers && (delivered[it to room.id] ?: 0L) >= m.id }
        return ok().put("message_id", m.id).put("read", list { it in readers }).put("delivered", list { it in got })
            .put("pending", list { it !in readers && it !in got }).put("read_count", readers.size).put("delivered_count", got.size)
    }

    @Synchronized
    fun publish(company: Long, users: Set<Long>, topic: String, event: String, data: JSONObject) {
        val json = JSONObject().put("id", (++cursor).toString()).put("company_id", company).put("schema_version", 1)
            .put("topic", topic).put("event", event).put("at", Instant.now().toString()).put("data", data)
        events += Event(cursor, company, users, json)
        synchronized(sockets) { sockets.filterValues { it.company.id == company && it.user.id in users }.keys.toList() }.forEach { it.send(json.toString()) }
    }

    /** Says goodbye (1001) on every live connection and waits briefly for the phones' answers, before the server stops. */
    fun closeSockets() {
        synchronized(sockets) { sockets.keys.toList() }.forEach { it.close(1001, null) }
        val end = System.currentTimeMillis() + 2_000
        while (sockets.isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(10)
    }

    /** Closes every live connection as a server restart would (1012). */
    fun dropSockets() = synchronized(sockets) { sockets.keys.toList().also { sockets.clear() } }.forEach { it.close(1012, "restart") }

    @Synchronized
    fun ticket(s: StandInServer.Session): String = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }.also { tickets[it] = s }

    @Synchronized
    fun since(s: StandInServer.Session, from: Long, limit: Int): JSONObject {
        replays++
        val missed = events.filter { it.id > from && it.company == s.company.id && s.user.id in it.users }
        val page = missed.take(limit)
        val more = missed.size > limit
        return ok().put("more", more).put("stale_cursor", false).put("next_cursor", (if (more) page.last().id else maxOf(cursor, from)).toString())
            .put("events", JSONArray(page.map { it.json }))
    }

    /** The upgrade for a valid ticket; the first frame tells the phone the current cursor. */
    fun socket(ticket: String?): MockResponse {
        val s = synchronized(this) { tickets.remove(ticket.orEmpty()) } ?: return fail(401, "UNAUTHORIZED", "Tiket tidak berlaku.")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets[webSocket] = s
                val ready = JSONObject().put("topic", "system").put("event", "ready").put("data", JSONObject().put("cursor", synchronized(this@ChatData) { cursor }.toString()))
                webSocket.send(ready.toString())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { sockets.remove(webSocket); webSocket.close(code, null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { sockets.remove(webSocket) }
        })
    }
}

private val chats = Collections.synchronizedMap(WeakHashMap<StandInServer, ChatData>())

val StandInServer.chat: ChatData get() = synchronized(chats) { chats.getOrPut(this) { ChatData(this) } }

fun StandInServer.closeSockets() = synchronized(chats) { chats[this] }?.closeSockets()

private fun StandInServer.Exchange.id(name: String): Long = query(name)?.toLongOrNull() ?: body.getLong(name)

/** A ticket for the chat and notification socket. */
fun StandInServer.chatTicket(x: StandInServer.Exchange): MockResponse =
    ok().put("schema_version", 1).put("url", baseUrl.replaceFirst("https://", "wss://") + "/ws").put("ticket", chat.ticket(x.session!!)).put("expires_in", 60).reply()

fun StandInServer.chatRoutes(): List<StandInServer.Route> {
    fun inRoom(x: StandInServer.Exchange, f: (ChatData.Room) -> MockResponse) =
        chat.room(x.id("room_id"), x.session!!)?.let(f) ?: fail(403, "FORBIDDEN", "Bukan anggota percakapan ini.")
    fun ownMessage(x: StandInServer.Exchange, key: String, f: (ChatData.Message, ChatData.Room) -> MockResponse): MockResponse {
        val m = synchronized(chat) { chat.messages.firstOrNull { it.id == x.id(key) } } ?: return fail(404, "NOT_FOUND", "Pesan tidak ditemukan.")
        return chat.room(m.room, x.session!!)?.let { f(m, it) } ?: fail(403, "FORBIDDEN", "Bukan anggota percakapan ini.")
    }
    return listOf(
        StandInServer.Route("GET", Regex("/api/v1/chat/inbox"), true) { x ->
            val s = x.session!!
            val mine = chat.rooms.filter { it.company == s.company.id && s.user.id in it.members }
            ok().put("monitoring_disclosed", true).put("rooms", JSONArray(mine.map { chat.roomJson(it, s.user.id) })).reply()
        },
        StandInServer.Route("GET", Regex("/api/v1/chat/messages"), true) { x ->
            inRoom(x) { room ->
                val before = x.query("before_id")?.toLong() ?: Long.MAX_VALUE
                val page = chat.visible(room, x.session!!.user.id).filter { it.id < before }.takeLast(x.query("limit")?.toInt() ?: 50)
                ok().put("messages", JSONArray(page.map { chat.message(it, x.session.user.id) })).reply()
            }
        },
        StandInServer.Route("GET", Regex("/api/v1/chat/room"), true) { x ->
            chat.room(x.id("id"), x.session!!)?.let { room ->
                val manager = x.session.user.id in room.managers
                val me = JSONObject().put("can_write", true).put("can_manage", manager).put("can_leave", room.kind == "group")
                    .put("role", if (manager) "admin" else "member").put("write_blocked_reason", JSONObject.NULL)
                ok().put("room", chat.roomJson(room, x.session.user.id)).put("me", me)
                    .put("members", JSONArray(room.members.map { JSONObject().put("user_id", it) })).reply()
            } ?: fail(404, "NOT_FOUND", "Percakapan tidak ditemukan.")
        },
        StandInServer.Route("POST", Regex("/api/v1/chat/send"), true) { x ->
            inRoom(x) { room ->
                val kind = x.body.getString("kind")
                val location = if (kind == "location") JSONObject().put("lat", x.body.getDouble("lat")).put("lng", x.body.getDouble("lng")) else null
                val photo = if (kind == "image") Base64.getDecoder().decode(x.body.getString("data")) else null
                if (kind == "text" && x.body.optString("body").isBlank()) fail(422, "VALIDATION_FAILED", "Pesan kosong.")
                else ok().put("message", chat.message(chat.send(x.session!!.user.id, room, kind, x.body.optString("body"), x.body.getString("client_id"), location, photo), x.session.user.id)).reply()
            }
        },
        StandInServer.Route("POST", Regex("/api/v1/chat/(delivered|read)"), true) { x ->
            inRoom(x) { room -> chat.mark(x.session!!.user.id, room, x.body.getLong("upto"), x.match.groupValues[1] == "read"); ok().reply() }
        },
        StandInServer.Route("GET", Regex("/api/v1/chat/receipts"), true) { x -> ownMessage(x, "message_id") { m, room -> chat.receipt(m, room).reply() } },
        StandInServer.Route("POST", Regex("/api/v1/chat/retract"), true) { x ->
            ownMessage(x, "message_id") { m, room ->
                if (m.from != x.session!!.user.id) return@ownMessage fail(403, "FORBIDDEN", "Hanya pengirim yang dapat menarik pesan.")
                m.retracted = true
                chat.publish(room.company, room.members - m.from, "chat", "retract", JSONObject().put("room_id", room.id).put("message_id", m.id))
                ok().reply()
            }
        },
        StandInServer.Route("POST", Regex("/api/v1/chat/location/stop"), true) { x ->
            ownMessage(x, "message_id") { m, room ->
                if (m.from != x.session!!.user.id || m.kind != "live_location") return@ownMessage fail(403, "FORBIDDEN", "Hanya pengirim yang dapat menghentikan berbagi lokasi.")
                m.location!!.put("active", false)
                chat.publish(room.company, room.members - m.from, "chat", "location_stop", JSONObject().put("room_id", room.id).put("message_id", m.id))
                ok().reply()
            }
        },
        StandInServer.Route("GET", Regex("/api/v1/chat/file"), true) { x ->
            ownMessage(x, "id") { m, _ -> m.photo?.let { MockResponse().setHeader("Content-Type", "image/jpeg").setBody(okio.Buffer().write(it)) } ?: fail(404, "NOT_FOUND", "Tidak ada foto.") }
        },
        StandInServer.Route("GET", Regex("/api/v1/chat/lookup"), true) { x ->
            val q = x.query("q").orEmpty()
            val found = data.users.filter { u -> u.memberships.any { it.company == x.session!!.company.id } && u.name.contains(q, ignoreCase = true) }
            ok().put("items", JSONArray(found.map { JSONObject().put("user_id", it.id).put("name", it.name).put("username", it.username) })).reply()
        },
        StandInServer.Route("POST", Regex("/api/v1/chat/group"), true) { x ->
            inRoom(x) { room ->
                if (room.kind != "group" || x.session!!.user.id !in room.managers) return@inRoom fail(403, "ROLE_NOT_ALLOWED", "Hanya pengelola grup.")
                val company = data.users.filter { u -> u.memberships.any { it.company == room.company } }.map { it.id }
                val add = if (x.body.getString("action") == "invite_all") company
                else x.body.getJSONArray("user_ids").let { a -> (0 until a.length()).map(a::getLong) }.filter { it in company }
                synchronized(chat) { room.members += add }
                ok().put("room", JSONObject().put("id", room.id)).reply()
            }
        },
        StandInServer.Route("POST", Regex("/api/v1/chat/clear"), true) { x ->
            // Only the member's view is emptied; the company keeps the history.
            inRoom(x) { room -> chat.clear(x.session!!.user.id, room); ok().put("history_retained", true).reply() }
        },
        StandInServer.Route("POST", Regex("/api/v1/ws/ticket"), true, ::chatTicket),
        StandInServer.Route("GET", Regex("/ws"), false) { x -> chat.socket(x.query("ticket")) },
        StandInServer.Route("GET", Regex("/api/v1/ws/since"), true) { x ->
            chat.since(x.session!!, x.query("cursor")!!.toLong(), x.query("limit")?.toInt() ?: 200).reply()
        },
    )
}
