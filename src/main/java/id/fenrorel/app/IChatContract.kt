/*
 * Turns chat backend JSON into checked values for the app: most parsers throw through require or
 * JSONObject getters on bad input, while event and id parsing return null. The positive-id parser
 * underlies the room, member, event and notification checks. Cursors are handled as non-negative
 * decimal strings, so replay pages and live events are ordered by number, not text. Ticket URLs,
 * notification rules, previews and presence build on these checks.
 */
package id.fenrorel.app

import java.time.Instant
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

object IChatContract {
    /**
     * Accepts only a positive Int or Long, or a decimal string without a leading zero. So "007",
     * "0", -3, doubles and strings beyond Long range all give null.
     */
    fun id(value: Any?): Long? = when (value) {
        is Int -> value.toLong().takeIf { it > 0 }
        is Long -> value.takeIf { it > 0 }
        is String -> value.takeIf { it.matches(Regex("[1-9][0-9]*")) }?.toLongOrNull()
        else -> null
    }

    fun list(j: JSONObject, key: String): List<JSONObject> {
        // Throws if the key is missing or any element is not an object.
        val a = j.getJSONArray(key); return List(a.length()) { a.getJSONObject(it) }
    }

    /**
     * A blank value or the literal "null" counts as absent, and an unparsable ISO-8601 text also
     * yields null.
     */
    fun instant(j: JSONObject, key: String): Instant? =
        j.optString(key).takeUnless { it.isBlank() || it == "null" }?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /**
     * Returns a copy of room with a single resolved "me", the members and write_blocked_reason.
     * The top-level "me" wins over room.me. When both exist, every key they share must match, so
     * can_write true against false throws.
     */
    fun roomDetail(j: JSONObject, expected: Long): JSONObject {
        require(j.opt("ok") == true)
        val room = j.getJSONObject("room")
        require(id(room.opt("id")) == expected && room.optString("kind") in setOf("dm", "group", "broadcast"))
        val outer = j.optJSONObject("me")
        val inner = room.optJSONObject("me")
        val source = outer ?: inner ?: throw IllegalStateException("Room permission missing")
        require(source.opt("can_write") is Boolean)
        if (outer != null && inner != null) {
            listOf("can_write", "can_manage", "can_leave", "role").filter { outer.has(it) && inner.has(it) }.forEach {
                require(outer.opt(it) == inner.opt(it)) { "Conflicting room permission" }
            }
        }
        val members = j.optJSONArray("members") ?: JSONArray()
        repeat(members.length()) { require(id(members.getJSONObject(it).opt("user_id")) != null) }
        // Rebuilding from toString detaches the result, so later edits never reach the caller's
        // object.
        return JSONObject(room.toString())
            .put("me", JSONObject(source.toString()))
            .put("members", JSONArray(members.toString()))
            .put("write_blocked_reason", source.opt("write_blocked_reason") ?: JSONObject.NULL)
    }

    fun mutationRoomId(j: JSONObject): Long {
        require(j.opt("ok") == true)
        return id(j.getJSONObject("room").opt("id")) ?: throw IllegalStateException("Room ID missing")
    }

    /**
     * When created_at_ms is present and not null, it decides the result alone. A non-positive or
     * non-integer value gives null instead of falling back to created_at.
     */
    fun messageTime(j: JSONObject): Instant? = if (j.has("created_at_ms") && !j.isNull("created_at_ms"))
        id(j.opt("created_at_ms"))?.let { runCatching { Instant.ofEpochMilli(it) }.getOrNull() } else instant(j, "created_at")

    /**
     * For example, "  ada  budi sari" gives "AB", and a blank name gives "?".
     */
    fun initials(name: String): String {
        val words = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        return words.take(2).joinToString("") { it.take(1).uppercase(Locale.ROOT) }.ifBlank { "?" }
    }

    /** Contract: realtime ticket URL in same origin; `wss://` becomes `https://` for HttpUrl host validation. */
    fun ticketUrl(origin: String, j: JSONObject, cursor: String?): String {
        require(j.opt("ok") == true)
        val raw = j.getString("url")
        require(raw.startsWith("wss://"))
        val url = ("https://" + raw.removePrefix("wss://")).toHttpUrl()
        // The base URL may have no query or fragment, so ticket and cursor are its only
        // parameters.
        require(ApiClient.sameOrigin(origin, url.toString()) && url.query == null && url.fragment == null)
        val ticket = j.getString("ticket")
        require(ticket.length in 1..4096 && ticket.none(Char::isISOControl))
        require(j.getInt("expires_in") in 1..60)
        val target = url.newBuilder().addQueryParameter("ticket", ticket)
        if (cursor != null) {
            require(cursor.length in 1..256 && cursor.none(Char::isISOControl))
            target.addQueryParameter("cursor", cursor)
        }
        return target.build().toString().replaceFirst("https://", "wss://")
    }

    fun event(j: JSONObject, company: Long, schema: Int): IChatEvent? {
        // An event for another company or schema is dropped silently as null rather than thrown.
        if (id(j.opt("company_id")) != company || j.optInt("schema_version", -1) != schema) return null
        // Only a string or integer id is used as the cursor, so a Double or an object rejects the
        // event.
        val cursor = j.opt("id")?.let { if (it is String || it is Int || it is Long) it.toString() else null }
            ?.takeIf { it.isNotBlank() && it != "null" && it.length <= 256 && it.none(Char::isISOControl) } ?: return null
        return IChatEvent(cursor, j.optString("topic"), j.optString("event"), instant(j, "at"), j.optJSONObject("data") ?: JSONObject())
    }

    fun cursorNumber(value: String?): Long? = value?.takeIf { it.matches(Regex("0|[1-9][0-9]*")) }?.toLongOrNull()
    /**
     * Returns incoming only when it is numerically greater. A null current counts as -1, so "0" is
     * accepted first, and "10" beats "9" even though it sorts lower as text.
     */
    fun higherCursor(current: String?, incoming: String): String? {
        val next = cursorNumber(incoming) ?: return null
        return incoming.takeIf { next > (cursorNumber(current) ?: -1L) }
    }

    fun replay(j: JSONObject, requested: String): IChatReplay {
        require(j.opt("ok") == true && j.opt("more") is Boolean && j.opt("stale_cursor") is Boolean)
        // A missing next_cursor becomes the text "null" and throws here.
        val next = j.opt("next_cursor").toString(); val parsedNext = cursorNumber(next) ?: throw IllegalStateException("Replay cursor")
        val before = cursorNumber(requested) ?: throw IllegalStateException("Invalid saved cursor")
        require(parsedNext >= before)
        val events = list(j, "events"); val ids = events.map { cursorNumber(it.opt("id").toString()) ?: throw IllegalStateException("Event cursor") }
        // Event ids must rise strictly and stay at or below next_cursor.
        require(ids.zipWithNext().all { (a, b) -> a < b } && ids.all { it <= parsedNext })
        // A page that claims more must advance the cursor, so paging cannot loop on the same
        // value.
        val more = j.getBoolean("more"); require(!more || parsedNext > before)
        return IChatReplay(events, next, more, j.getBoolean("stale_cursor"))
    }

    /** Decides whether a chat message event may raise a notification for the given room. */
    fun canNotify(
        event: IChatEvent, room: IChatRoom, since: Instant, now: Instant, visibleRoom: Long?
    ): Boolean = event.topic == "chat" && event.event == "message" && event.data.opt("push") == true &&
        event.data.optString("kind") == room.kind && (room.kind == "dm" || room.kind == "group" && event.data.opt("mention") == true) &&
        visibleRoom != room.id && id(event.data.opt("room_id")) == room.id &&
        event.at?.let { at -> at >= since && at <= now.plusSeconds(30) } == true

    /**
     * Unlike canNotify, this ignores the visible room and mentions, and push only has to be a
     * Boolean. The timestamp must fall between since and 30 seconds after now.
     */
    fun canNotifyAll(event: IChatEvent, room: IChatRoom, since: Instant, now: Instant): Boolean =
        event.topic == "chat" && event.event == "message" && event.data.opt("push") is Boolean &&
                event.data.optString("kind") == room.kind && room.kind in setOf("dm", "group") &&
                id(event.data.opt("room_id")) == room.id && event.at?.let { at -> at >= since && at <= now.plusSeconds(30) } == true

    /**
     * The file label may be empty, and a text body is cut to 140 characters.
     */
    fun preview(j: JSONObject?): String = when {
        j == null -> "Belum ada pesan"
        j.optBoolean("retracted") -> "Pesan ditarik"
        j.optString("kind") == "image" -> "Foto"
        j.optString("kind") == "file" -> "Dokumen · ${j.optJSONObject("file")?.label("name") ?: ""}"
        j.optString("kind") == "location" -> "Lokasi"
        j.optString("kind") == "live_location" -> "Lokasi berbatas waktu"
        else -> j.label("body", fallback = "Pesan").take(140)
    }

    /**
     * Returns null unless hidden is exactly false. Otherwise the user is shown as "Online", or by
     * their ISO last_seen time, or null.
     */
    fun presence(j: JSONObject): String? = if (j.opt("hidden") == false) when {
        j.opt("online") == true -> "Online"
        else -> instant(j, "last_seen")?.toString()
    } else null
}
