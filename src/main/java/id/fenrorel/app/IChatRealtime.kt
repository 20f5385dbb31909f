/*
 * Keeps one account's chat in sync with a server and turns new messages into Android
 * notifications. The inbox endpoint is polled to load rooms and to grant a 60-second lease. While
 * the lease holds and the app is in the foreground, a ticket is fetched over HTTP and a WebSocket
 * is opened, and a cursor lets missed events be replayed over HTTP. All state is changed on the
 * main-looper handler. Each network callback posts back to that handler and compares its captured
 * generation, so replies from before the last stop() are dropped. Message events pass through a
 * notification queue and are posted only after the room, the message and the module grant are
 * fetched again.
 */
package id.fenrorel.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.random.Random
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Callers call start() first; stop() ends the session. terminated receives 401 or a server close
 * code when the session is torn down for good, and saveCursor receives each cursor accepted by
 * advance().
 */
internal class IChatRealtime(
    private val context: Context,
    private val api: ApiClient,
    private val sessionValid: () -> Boolean,
    private val now: () -> Instant,
    private val changed: () -> Unit,
    private val terminated: (Int) -> Unit,
    private val saveCursor: (String) -> Unit,
    private val notificationChanged: () -> Unit,
) {
    companion object {
        const val CHANNEL = "cygap_ichat_messages"

        /**
         * Registers the high-importance message channel with vibration and private lock-screen
         * visibility; calling it again with the same id does not reset settings the user has
         * changed.
         */
        fun channel(context: Context) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL,
                "iChat · Semua pesan",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Semua pesan japri dan grup."
                enableVibration(true)
                PhoneNotifications.defaultSound(this)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Every field below is read and written only from callbacks run on this handler, which keeps
     * them serialised without locks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val http: OkHttpClient = SelfHostedLiveSocket.client(api.http, 25)
    /**
     * Last accepted event id; it only moves forward through advance() and is kept across stop().
     */
    var cursor: String? = null
        private set
    private var schema = 1
    private var chatEnabled = true
    private var started = false
    private var stopped = true
    private var foreground = true
    private var company = 0L
    private var user = 0L
    private var scopeTag = ""
    /**
     * Incremented by stop(); async work captures the value and gives up once active() sees a
     * different one.
     */
    private var generation = 0
    private var socket: WebSocket? = null
    private var ticketCall: Call? = null
    private var sinceCall: Call? = null
    private var inboxCall: Call? = null
    private var heartbeatTask: Runnable? = null
    /**
     * attempts feeds the backoff and is reset on open; nextConnect is the elapsedRealtime before
     * which connect() refuses to run.
     */
    private var attempts = 0
    private var nextConnect = 0L
    var connected = false
        private set
    var transportError: String? = null
        private set
    /**
     * Set by close codes 4005 and 4006 and cleared only by start(), so no reconnect happens until
     * the next start.
     */
    private var reconnectBlocked = false
    var visibleRoom: Long? = null
    var rooms: List<IChatRoom> = emptyList()
        private set
    /**
     * Holds "hidden", "syncing", "ready" or whatever ChatAccessPresentation.inboxFailure returns;
     * allowed() requires "ready".
     */
    var accessState = "hidden"
        private set
    var lastError: String? = null
        private set
    /**
     * elapsedRealtime deadline set 60 s after a good inbox or bootstrap reply; connect() and
     * allowed() fail once it passes.
     */
    private var leaseUntil = 0L
    /**
     * Messages created before this instant are never notified, so a restart does not replay old
     * messages as alerts.
     */
    private var epoch: Instant = now()
    private val seen = linkedSetOf<String>()
    /**
     * Rooms that currently have a per-room notification; the summary is shown only while this set
     * is non-empty.
     */
    private val notifiedRooms = mutableSetOf<Long>()
    private var notificationQueue = ChatNotificationQueue(epoch)
    /**
     * Rooms whose cached messages may be out of date, read once each through
     * consumeInvalidation().
     */
    private val invalidatedRooms = mutableSetOf<Long>()
    private val poll = Runnable { refresh() }

    private fun stopHeartbeat() {
        heartbeatTask?.let { handler.removeCallbacks(it) }
        heartbeatTask = null
    }

    /**
     * Sends a heartbeat at once and then every 25 s; the task stops itself when the generation
     * changes, the socket is replaced or the connection drops, and a failed send ends the socket
     * with 1006, which schedules a retry.
     */
    private fun startHeartbeat(ws: WebSocket, g: Int) {
        stopHeartbeat()
        val task = object : Runnable {
            override fun run() {
                if (!active(g) || socket !== ws || !connected) return
                if (!WssDiagnostics.heartbeat(ws)) {
                    end(g, 1006, "WSS tidak dapat mengirim heartbeat. Menyambung ulang dengan tiket baru.")
                    return
                }
                handler.postDelayed(this, 25_000L)
            }
        }
        heartbeatTask = task
        handler.post(task)
    }

    /**
     * Switching clears rooms and notifications, and refresh() then takes the inbox path or the
     * bootstrap-only path to match the new value.
     */
    fun setChatEnabled(value: Boolean) {
        if (chatEnabled == value) return
        chatEnabled = value
        rooms = emptyList()
        accessState = if (value) "syncing" else "hidden"
        clearNotifications()
        if (!stopped) refresh()
    }

    /**
     * Returns true only on the first call after a room was invalidated, because remove reports
     * whether the id was present.
     */
    fun consumeInvalidation(room: Long) = invalidatedRooms.remove(room)

    private fun active(g: Int) = !stopped && g == generation && sessionValid()

    /**
     * A repeat call for the same running account does nothing. Otherwise stop() bumps the
     * generation first, so callbacks from the previous account are dropped. A stored cursor is
     * kept only if IChatContract.cursorNumber parses it, and recover() does nothing without one.
     */
    fun start(company: Long, user: Long, cursor: String?) {
        if (started && !stopped && this.company == company && this.user == user) return
        stop()
        started = true
        stopped = false
        this.company = company
        this.user = user
        accessState = if (chatEnabled) "syncing" else "hidden"
        scopeTag = "ichat:$company:$user"
        this.cursor = cursor?.takeIf { IChatContract.cursorNumber(it) != null }
        // Truncating to seconds makes the epoch compare predictably with message timestamps in the
        // createdAt < epoch check.
        epoch = now().truncatedTo(ChronoUnit.SECONDS)
        notificationQueue = ChatNotificationQueue(epoch)
        reconnectBlocked = false
        recover()
        refresh()
    }

    /**
     * Only a background-to-foreground change triggers recover and refresh. Going to the background
     * cancels the poll but leaves an open socket alone; connect() and retry() refuse to run until
     * the app returns to the foreground.
     */
    fun foreground(value: Boolean) {
        val resumed = value && !foreground
        foreground = value
        if (resumed && !stopped) {
            recover()
            refresh()
        }
        if (!value) handler.removeCallbacks(poll)
    }

    fun refresh() {
        val g = generation
        // inboxCall doubles as the guard for both endpoints, so bursts of refresh calls collapse
        // into one request in flight.
        if (!active(g) || inboxCall != null) return
        if (!chatEnabled) {
            refreshEventsOnly(g)
            return
        }
        inboxCall = api.call("/api/v1/chat/inbox") { reply ->
            handler.post {
                if (!active(g)) return@post
                inboxCall = null
                // Chat was switched off while the request was in flight, so this runs refresh()
                // again, which now takes the bootstrap path.
                if (!chatEnabled) {
                    refresh()
                    return@post
                }
                if (reply.status == 401) {
                    stop()
                    terminated(401)
                    return@post
                }
                // Rooms are accepted only when the reply succeeds and monitoring_disclosed is the
                // Boolean true; a parse failure yields null and is treated as a failed reply.
                val disclosed = if (reply.success && reply.json.opt("monitoring_disclosed") == true) {
                    runCatching { IChatContract.list(reply.json, "rooms").map(IChatRoom::parse) }.getOrNull()
                } else null
                if (disclosed != null) {
                    rooms = disclosed
                    leaseUntil = SystemClock.elapsedRealtime() + 60_000L
                    accessState = "ready"
                    lastError = null
                    reconcileNotifications()
                    drainNotifications()
                    // The socket is started only from here or the bootstrap path, once the lease
                    // has just been renewed.
                    if (socket == null && ticketCall == null && foreground) connect()
                } else {
                    lastError = reply.error ?: "Percakapan belum dapat dibaca. Coba muat ulang."
                    // These statuses and codes mean access was withdrawn, so rooms, lease, socket
                    // and notifications are cleared at once.
                    if (reply.status in setOf(403, 404) || reply.errorCode in setOf(
                            "MODULE_DISABLED",
                            "ROLE_NOT_ALLOWED",
                            "COMPANY_DISABLED",
                            "SUBSCRIPTION_EXPIRED",
                            "MAINTENANCE",
                        )
                    ) {
                        rooms = emptyList(); leaseUntil = 0L; socket?.cancel(); socket = null; connected = false
                        accessState = ChatAccessPresentation.inboxFailure(accessState, reply.status, reply.errorCode, false)
                        clearNotifications()
                    } else if (SystemClock.elapsedRealtime() >= leaseUntil) {
                        accessState = ChatAccessPresentation.inboxFailure(accessState, reply.status, reply.errorCode, false)
                        socket?.cancel(); socket = null; connected = false
                        clearNotifications()
                    }
                }
                changed()
                handler.removeCallbacks(poll)
                // Poll delay: 60 s while hidden, 30 s while the socket is connected, otherwise 5
                // s, so a failed or missing socket is rechecked quickly.
                if (foreground && !stopped) handler.postDelayed(poll, if (accessState == "hidden") 60_000L else if (connected) 30_000L else 5_000L)
            }
        }
    }

    /**
     * With chat disabled, the bootstrap reply still renews the lease, so the socket stays up for
     * notif and presence events.
     */
    private fun refreshEventsOnly(g: Int) {
        inboxCall = api.call("/api/v1/bootstrap") { reply ->
            handler.post {
                if (!active(g)) return@post
                inboxCall = null
                // Chat was switched back on while this was in flight, so the inbox path takes
                // over.
                if (chatEnabled) {
                    refresh()
                    return@post
                }
                if (reply.status == 401) {
                    stop()
                    terminated(401)
                    return@post
                }
                val snapshot = if (reply.success) runCatching {
                    ModuleSnapshot.parse(reply.json, company, user, SystemClock.elapsedRealtime(), 91)
                }.getOrNull() else null
                if (snapshot != null) {
                    leaseUntil = SystemClock.elapsedRealtime() + 60_000L
                    if (socket == null && ticketCall == null && foreground) connect()
                } else {
                    leaseUntil = 0L
                    socket?.cancel(); socket = null; connected = false
                }
                handler.removeCallbacks(poll)
                if (foreground && !stopped) handler.postDelayed(poll, 30_000L)
            }
        }
    }

    fun allowed() = !stopped && sessionValid() && accessState == "ready" &&
        SystemClock.elapsedRealtime() < leaseUntil

    private fun connect() {
        val g = generation
        // A ticket is requested only when not blocked, still leased, in the foreground, not
        // already connecting or connected, and past the backoff deadline.
        if (reconnectBlocked || stopped || !sessionValid() || SystemClock.elapsedRealtime() >= leaseUntil || ticketCall != null || socket != null || !foreground ||
            SystemClock.elapsedRealtime() < nextConnect
        ) return
        ticketCall = api.call("/api/v1/ws/ticket", JSONObject().put("device", "CyGap Android ${Build.MODEL}")) { reply ->
            handler.post {
                if (!active(g)) return@post
                ticketCall = null
                if (reply.status == 401) {
                    stop(); terminated(401); return@post
                }
                val url = if (reply.success) runCatching {
                    // Any schema_version other than 1 makes require throw, so the URL becomes null
                    // and the attempt counts as a failure.
                    require(reply.json.getInt("schema_version") == 1)
                    IChatContract.ticketUrl(api.base, reply.json, cursor)
                }.getOrNull() else null
                // The reason is shown through transportError, and retry() schedules the next
                // attempt with backoff.
                if (url == null) {
                    transportError = if (reply.success) "Kontrak tiket WSS belum dapat dibaca."
                    else "WSS belum tersambung (HTTP ${reply.status})."
                    changed(); retry(g); return@post
                }
                val request = Request.Builder().url(url).build()
                // Time of open, kept so a later failure can report how long the socket was up.
                var openedAt: Long? = null
                socket = http.newWebSocket(request, object : WebSocketListener() {
                    override fun onOpen(ws: WebSocket, response: Response) {
                        // An open from a socket that is no longer current is cancelled; a current
                        // one resets backoff and starts heartbeats.
                        handler.post { if (!active(g) || socket !== ws) { ws.cancel(); return@post }; connected = true; openedAt = SystemClock.elapsedRealtime(); transportError = null; attempts = 0; nextConnect = 0; startHeartbeat(ws, g); changed() }
                    }

                    override fun onMessage(ws: WebSocket, text: String) {
                        handler.post {
                                if (!active(g) || socket !== ws) return@post
                                // The size is measured in UTF-8 bytes. Close code 1009 is not in
                                // end()'s retry list, so the socket is only torn down and the next
                                // refresh() reconnects it.
                                if (text.toByteArray(Charsets.UTF_8).size > SelfHostedLiveSocket.MAX_TEXT_BYTES) { ws.cancel(); end(g, 1009); return@post }
                                val json = runCatching { JSONObject(text) }.getOrNull() ?: return@post
                                // On the server's ready event, a session without a cursor adopts
                                // the server's cursor as its starting point, and a session with
                                // one replays what it missed.
                                if (json.optString("topic") == "system" && json.optString("event") == "ready") {
                                    if (cursor == null) json.optJSONObject("data")?.opt("cursor")?.toString()?.let { advance(it) }
                                    else recover()
                                    return@post
                                }
                                handle(json, g)
                        }
                    }

                    override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                        // Echoes the close handshake; whichever of onClosing or onClosed runs
                        // first ends the socket, and the other then fails the socket === ws check.
                        ws.close(code, null)
                        handler.post { if (socket === ws) end(g, code) }
                    }

                    override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                        handler.post { if (socket === ws) end(g, code) }
                    }

                    override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                        handler.post {
                            // A 401 on the upgrade is mapped to 4001 so end() retries with a fresh
                            // ticket; any other failure becomes 1006.
                            if (socket === ws) end(g, if (response?.code == 401) 4001 else 1006, WssDiagnostics.failure(response?.code, t, openedAt != null, openedAt?.let { (SystemClock.elapsedRealtime() - it) / 1000 } ?: 0))
                        }
                    }
                })
            }
        }
    }

    /**
     * higherCursor returns null unless value is beyond the current cursor, so duplicate or
     * replayed events return false and are dropped by handle().
     */
    private fun advance(value: String): Boolean {
        val next = IChatContract.higherCursor(cursor, value) ?: return false
        cursor = next
        saveCursor(next)
        return true
    }

    private fun handle(j: JSONObject, g: Int) {
        // Events tagged with another company are ignored; events without company_id pass.
        if (j.has("company_id") && (IChatContract.id(j.opt("company_id")) != company)) return
        val eventCursor = j.opt("id")?.toString() ?: return
        // The cursor advances before parsing, so an event that fails to parse is still consumed
        // and not replayed.
        if (!advance(eventCursor)) return
        val e = runCatching { IChatContract.event(j, company, schema) }.getOrNull() ?: return
        if (e.topic == "notif") {
            notificationChanged(); return
        }
        if (e.topic == "presence") {
            changed(); return
        }
        // Only chat events of type message, retract or read go further, and only while chat is
        // enabled.
        if (!chatEnabled || e.topic != "chat" || e.event !in setOf(
                "message",
                "retract",
                "read",
            )
        ) return
        val roomId = IChatContract.id(e.data.opt("room_id")) ?: return
        if (e.event == "message") {
            notificationQueue.offer(e, now())
            drainNotifications()
        }
        // A retraction removes any pending notification for that message, marks the room stale and
        // removes its shown notification.
        if (e.event == "retract") {
            IChatContract.id(e.data.opt("message_id"))?.let(notificationQueue::retract)
            invalidatedRooms += roomId
            cancelRoom(roomId)
        }
        // refresh() is ignored while an inbox call is in flight, so a burst of events leads to a
        // single reload.
        refresh(); changed()
    }

    private fun drainNotifications() {
        val g = generation
        if (!chatEnabled || !active(g)) return
        // Events without a room_id are finished as complete and never notified.
        notificationQueue.claim().forEach { event ->
            val roomId = IChatContract.id(event.data.opt("room_id"))
            if (roomId != null) notifyIfEligible(event, roomId, g)
            else IChatContract.id(event.data.opt("message_id"))?.let { notificationQueue.finish(it, true) }
        }
    }

    /**
     * Callers pass true when the outcome would not change on a retry (denied, ineligible, 403 or
     * 404) and false for parse failures or other transient errors.
     */
    private fun finishEligible(g: Int, messageId: Long, complete: Boolean) {
        if (!active(g)) return
        notificationQueue.finish(messageId, complete)
    }

    // Re-checks the room, the message and the chat module grant before a notification is posted.
    private fun notifyIfEligible(e: IChatEvent, roomId: Long, g: Int) {
        // The chain runs inbox, then the message, then bootstrap; each step checks the generation
        // and the chat switch again, since the state may change between replies.
        val messageId = IChatContract.id(e.data.opt("message_id")) ?: return
        api.call("/api/v1/chat/inbox") { roomReply ->
            handler.post {
                if (!active(g)) return@post
                if (!chatEnabled) { finishEligible(g, messageId, true); return@post }
                if (!roomReply.success || roomReply.json.opt("monitoring_disclosed") != true) {
                    finishEligible(g, messageId, roomReply.status in setOf(403, 404)); return@post
                }
                val freshRooms = runCatching {
                    IChatContract.list(roomReply.json, "rooms").map(IChatRoom::parse)
                }.getOrNull()
                if (freshRooms == null) { finishEligible(g, messageId, false); return@post }
                val room = freshRooms.find { it.id == roomId }
                // canNotifyAll decides from the event, the fresh room, the epoch and the current
                // time; a room that disappeared counts as ineligible.
                if (room == null || !IChatContract.canNotifyAll(e, room, epoch, now())) {
                    finishEligible(g, messageId, true)
                    return@post
                }
                rooms = freshRooms
                changed()
                // before_id is one past the id with limit 1, so the newest message below it is the
                // message itself when it exists; e.g. id 500 gives before_id=501, and singleOrNull
                // confirms the id.
                api.call("/api/v1/chat/messages?room_id=$roomId&limit=1&before_id=${1L + messageId}") { messagesReply ->
                    handler.post {
                        if (!active(g)) return@post
                        if (!chatEnabled) { finishEligible(g, messageId, true); return@post }
                        if (!messagesReply.success) {
                            finishEligible(g, messageId, messagesReply.status in setOf(403, 404)); return@post
                        }
                        val message = runCatching {
                            IChatContract.list(messagesReply.json, "messages").map { IChatMessage.parse(it, roomId) }
                                .singleOrNull { it.id == messageId }
                        }.getOrNull()
                        if (message == null) { finishEligible(g, messageId, false); return@post }
                        val createdAt = message.at
                        // Own, retracted or undated messages are skipped, as are messages older
                        // than the epoch or more than 30 s ahead of the local clock.
                        if (message.mine || message.retracted || createdAt == null ||
                            createdAt < epoch || createdAt > now().plusSeconds(30)
                        ) { finishEligible(g, messageId, true); return@post }
                        api.call("/api/v1/bootstrap") { bootstrapReply ->
                            handler.post {
                                // isPending fails when a retract or a queue clear has already
                                // removed this message during the chain.
                                if (!active(g) || !notificationQueue.isPending(messageId)) return@post
                                if (!chatEnabled) { finishEligible(g, messageId, true); return@post }
                                if (!bootstrapReply.success) {
                                    finishEligible(g, messageId, bootstrapReply.status in setOf(403, 404)); return@post
                                }
                                // Drops the notification if the server session now belongs to
                                // another company or user.
                                val activeAccount = IChatContract.id(bootstrapReply.json.opt("company_id")) == company &&
                                    IChatContract.id(bootstrapReply.json.opt("user_id")) == user
                                if (!activeAccount) { finishEligible(g, messageId, true); return@post }
                                val grant = runCatching {
                                    IChatContract.list(bootstrapReply.json, "modules")
                                        .firstOrNull { it.optString("key") == "chat" }
                                }.getOrNull()
                                if (grant == null) { finishEligible(g, messageId, false); return@post }
                                val accessible = grant.opt("company_enabled") == true &&
                                    grant.optString("effective_access") == "allowed" &&
                                    grant.optString("availability") == "operational"
                                if (!accessible) { finishEligible(g, messageId, true); return@post }
                                // Delivery receipt sent without waiting for or checking the reply.
                                api.call("/api/v1/chat/delivered", JSONObject().put("room_id", roomId).put("upto", message.id)) {}
                                val posted = post(room, message)
                                finishEligible(g, messageId, posted)
                                // A successful post drains the queue again so the next claimed
                                // message is handled.
                                if (posted) handler.post { if (active(g)) drainNotifications() }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Close codes: 4003/4004 end the session, 4005/4006 block reconnects, 4009 reconnects now, and
     * the listed transient codes back off. Any other code only tears down, leaving the next
     * refresh() to reconnect.
     */
    private fun end(g: Int, code: Int, diagnostic: String? = null) {
        if (!active(g)) return
        stopHeartbeat()
        socket?.cancel(); socket = null; connected = false
        transportError = diagnostic ?: "WSS terputus (kode $code). Menyambungkan kembali dan menyinkronkan pesan."
        changed()
        when (code) {
            4003, 4004 -> {
                stop(); terminated(code)
            }
            in setOf(4005, 4006) -> {
                reconnectBlocked = true
            }
            4009 -> { nextConnect = 0; if (foreground) connect() }
            in setOf(4001, 4002, 1001, 1006, 1011, 1012, 1013) -> retry(g)
        }
    }

    private fun retry(g: Int) {
        if (!active(g) || !foreground) return
        // Delay comes from retryDelayMs with the attempt count, which grows with each call, plus 0
        // to 1000 ms of random jitter; nextConnect also holds back connect() calls made by
        // refresh().
        val delay = SelfHostedLiveSocket.retryDelayMs(attempts++, (0..1000L).random(Random))
        nextConnect = SystemClock.elapsedRealtime() + delay
        handler.postDelayed({ if (active(g) && foreground) connect() }, delay)
    }

    /**
     * Replays events after a cursor over HTTP, one request at a time; it does nothing without a
     * cursor.
     */
    private fun recover(requested: String? = cursor) {
        val c = requested ?: return
        if (sinceCall != null || !active(generation)) return
        val g = generation
        // HttpUrl encodes the cursor, and only the path and query are passed because api.call
        // takes a path relative to its base.
        val url = api.base.toHttpUrl().newBuilder().addPathSegments("api/v1/ws/since")
            .addQueryParameter("cursor", c).addQueryParameter("limit", "200").build()
        sinceCall = api.call(url.encodedPath + "?" + url.encodedQuery) { reply ->
            handler.post {
                if (!active(g)) return@post
                sinceCall = null
                if (reply.status == 401) {
                    stop(); terminated(401); return@post
                }
                val replay = if (reply.success) runCatching { IChatContract.replay(reply.json, c) }.getOrNull() else null
                if (replay == null) { refresh(); changed(); return@post }
                // Every known room plus the open one is marked stale, since a replay may cover
                // events the UI never saw.
                invalidatedRooms.addAll(rooms.map(IChatRoom::id)); visibleRoom?.let(invalidatedRooms::add)
                if (replay.stale) clearNotifications()
                replay.events.forEach { handle(it, g) }
                advance(replay.next)
                refresh(); changed()
                // When the server reports more, the next page is requested from replay.next in a
                // later handler turn.
                if (replay.more) handler.post { if (active(g)) recover(replay.next) }
            }
        }
    }

    /**
     * Request code 0 is shared, but the data URI holds company, user and room, so each room gets
     * its own PendingIntent and FLAG_UPDATE_CURRENT only refreshes the extras of the matching one.
     */
    private fun notificationIntent(room: Long? = null, message: Long? = null): PendingIntent {
        val action = if (room == null) "id.fenrorel.app.ICHAT_INBOX" else "id.fenrorel.app.ICHAT_OPEN"
        val intent = Intent(context, MainActivity::class.java)
            .setAction(action)
            .setData(Uri.parse("cygap-internal://chat/$company/$user/${room ?: "inbox"}"))
            .putExtra("ichat_company", company)
            .putExtra("ichat_user", user)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (room != null) intent.putExtra("ichat_room", room)
        if (message != null) intent.putExtra("ichat_message", message)
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The summary uses tag scopeTag with id 2, and rooms use scopeTag:room with id 1. It lists at
     * most 7 unread rooms with names cut to 80 characters, and it is cancelled when no room was
     * notified or none is unread.
     */
    private fun postSummary() {
        val manager = NotificationManagerCompat.from(context)
        val unread = rooms.filter { it.unread > 0 }
        if (notifiedRooms.isEmpty() || unread.isEmpty()) {
            manager.cancel(scopeTag, 2); return
        }
        val summary = ChatUnreadSummary.from(unread)
        val style = NotificationCompat.InboxStyle()
            .setBigContentTitle("iChat · ${summary.label}")
        unread.take(7).forEach { room ->
            style.addLine("${room.name.take(80)} · ${room.unread} pesan")
        }
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_chat_notification)
            .setLargeIcon(NotificationBrand.large(context))
            .setContentTitle("iChat")
            .setContentText("${summary.label} belum dibaca")
            .setStyle(style)
            .setGroup(scopeTag)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setContentIntent(notificationIntent())
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setNumber(summary.messages.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        // If posting is not permitted, the notification is simply not shown.
        try { manager.notify(scopeTag, 2, notification) } catch (_: SecurityException) { }
    }

    /**
     * Cancels notifications for rooms whose unread count fell to zero, then redraws the summary.
     */
    private fun reconcileNotifications() {
        val currentUnread = rooms.filter { it.unread > 0 }.map(IChatRoom::id).toSet()
        val manager = NotificationManagerCompat.from(context)
        notifiedRooms.filterNot(currentUnread::contains).forEach { room ->
            manager.cancel("$scopeTag:$room", 1)
        }
        notifiedRooms.retainAll(currentUnread)
        postSummary()
    }

    private fun post(room: IChatRoom, message: IChatMessage): Boolean {
        val manager = NotificationManagerCompat.from(context)
        // Returns false when the user has disabled the channel, so the caller records the message
        // as not delivered.
        if (!PhoneNotifications.enabled(context, CHANNEL)) return false
        val intent = notificationIntent(room.id, message.id)
        // If the conversation is in use, the in-app sound plays and the notification is posted
        // silently.
        val conversationActive = ChatSounds.isActive(company, user, room.id)
        if (conversationActive) ChatSounds.received(context, company, user, room.id, message.id)
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_chat_notification)
            .setLargeIcon(NotificationBrand.large(context))
            .setSilent(conversationActive)
            .setContentTitle(room.name.take(120))
            .setContentText(IChatContract.preview(message.raw))
            .setSubText("${room.unread} pesan belum dibaca")
            .setStyle(NotificationCompat.BigTextStyle().bigText(IChatContract.preview(message.raw)))
            .setGroup(scopeTag)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setWhen(message.at!!.toEpochMilli())
            .setShowWhen(true)
            .setNumber(room.unread)
            .setContentIntent(intent).setAutoCancel(true).setOnlyAlertOnce(false)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        // The room is recorded and the summary redrawn only after notify succeeds.
        return try {
            manager.notify("$scopeTag:${room.id}", 1, notification)
            notifiedRooms += room.id
            postSummary()
            true
        } catch (_: SecurityException) {
            false
        }
    }

    fun cancelRoom(room: Long) {
        NotificationManagerCompat.from(context).cancel("$scopeTag:$room", 1)
        notifiedRooms.remove(room)
        postSummary()
    }

    private fun clearNotifications() {
        val manager = NotificationManagerCompat.from(context)
        notifiedRooms.forEach { room -> manager.cancel("$scopeTag:$room", 1) }
        notifiedRooms.clear()
        manager.cancel(scopeTag, 2)
    }

    /**
     * Incrementing generation makes every pending reply a no-op, and
     * removeCallbacksAndMessages(null) drops queued posts, heartbeat, poll and retries; the cursor
     * is kept for a later start().
     */
    fun stop() {
        stopped = true
        generation++
        stopHeartbeat()
        handler.removeCallbacksAndMessages(null)
        socket?.cancel(); socket = null; connected = false
        ticketCall?.cancel(); ticketCall = null
        sinceCall?.cancel(); sinceCall = null
        inboxCall?.cancel(); inboxCall = null
        rooms = emptyList(); accessState = "hidden"; leaseUntil = 0; seen.clear()
        notificationQueue.clear()
        invalidatedRooms.clear(); visibleRoom = null
        clearNotifications()
    }
}
