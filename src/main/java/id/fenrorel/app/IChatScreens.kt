/*
 * Runs the iChat inbox and one room's thread on the activity's native host. inbox() and open(room)
 * both start with begin(), which calls leave() to cancel the running calls and bump epoch, then
 * resets the thread state. Every request goes through request(), which records its Call in calls
 * and hands the reply back on the UI thread. In a room, fetch fills loaded, and redraw rebuilds
 * the timeline from loaded followed by the room's outbox entries; scroll changes drive
 * updateLatest and ackVisible. Outgoing messages are added to the outbox, persisted, then
 * submitted, and live() answers realtime changes by redrawing the inbox or refetching the room.
 */
package id.fenrorel.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.time.format.DateTimeFormatter
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import okhttp3.Call
import org.json.JSONArray
import org.json.JSONObject

/**
 * iChat: the inbox and one room's thread with its composer. Every request carries the epoch it was
 * started in; a new page bumps it, so replies of an earlier page drop themselves (RequestCallback).
 * The thread holds the loaded messages by id, pages back by 50 and keeps the row on screen in place
 * when it is drawn again (ScrollAnchor); messages waiting for the server stay in the outbox.
 */
internal class IChatScreens(val a: MainActivity, val ui: NativeUi) {
    /** A row's tag and its distance from the top of the visible area. */
    class ScrollAnchor(val tag: Any, val offset: Int)

    val activity get() = a
    val h = Handler(Looper.getMainLooper())
    val muted get() = ui.muted
    /**
     * Holds every Call started by request(); leave() cancels and clears all of them when the page
     * goes away.
     */
    val calls = mutableSetOf<Call>()
    val outbox = IChatOutbox()
    /**
     * A TreeMap keyed by message id keeps ids ascending. keys.firstOrNull() is therefore the
     * oldest loaded id, which fetch uses as before_id, and values.lastOrNull() in ackVisible walks
     * from the newest.
     */
    val loaded: MutableMap<Long, IChatMessage> = TreeMap()
    /**
     * Receipt states outlive a redraw. receiptViews is cleared at each redraw and refilled by
     * bubble, so it only holds the views of the rows currently drawn.
     */
    val receiptStates = mutableMapOf<Long, ChatReceipt>()
    val receiptViews = mutableMapOf<Long, TextView>()
    /**
     * leave() increments it and request() captures the current value. scopeValid rejects a reply
     * whose captured epoch is no longer this one.
     */
    var epoch = 0
    /**
     * Each redraw takes the next serial and hands it to its layout listener.
     */
    var renderSerial = 0
    var roomId: Long? = null
    var detail: JSONObject? = null
    var images: IChatImages? = null
    var pendingSending = false
    var loading = false
    var firstLoad = true
    var more = false
    var forceLatest = false
    var threadError: String? = null
    var historyButton: View? = null
    var unreadBelow = 0
    var focusedMessage: Long? = null
    var scroll: ScrollView? = null
    var timeline: LinearLayout? = null
    var restoringScroll = false
    var followBottom = true
    /**
     * The activity's viewGeneration when this page was built, or -1 when none is shown. visible
     * compares against it, and live() uses a value of 0 or more to tell that the screen still
     * holds a page.
     */
    private var view = -1
    private var title: TextView? = null
    private var status: TextView? = null
    private var latest: TextView? = null
    private var input: EditText? = null
    private var inboxBody: LinearLayout? = null
    /**
     * The ChangedSignature text of the last room list drawn or seen. live() compares against it to
     * decide whether the list changed.
     */
    private var signature = ""
    /**
     * The highest message id reported read. Because begin() resets it to 0, a freshly opened room
     * reports again.
     */
    private var acked = 0L
    /**
     * The "company:user" pair the outbox was last restored for. restoreOutbox reloads from the
     * store only when this differs.
     */
    private var outboxScope = ""
    /**
     * Posted 600 ms after each edit and removed again on the next one, so the draft is written
     * once typing pauses.
     */
    private val draftSaver = SaveDraftRunnable(this)

    /** True while this screen's page is the one on display. */
    val visible get() = view == a.viewGeneration && a.current == "iChat" && !a.isDestroyed

    fun text(value: String, size: Float, color: Int): TextView = ui.text(value, size, color)

    /**
     * A reply counts only if no leave() ran since its request (the epoch is unchanged), the page
     * is still on display and the activity accepts interaction.
     */
    fun scopeValid(scope: Int) = scope == epoch && visible && a.interactionReady()

    fun request(path: String, body: JSONObject? = null, done: (ApiReply) -> Unit) {
        val call = Ref.ObjectRef<Call?>()
        val reply = RequestCallback(call, this, epoch, done)
        // The callback exists before the Call does, so it reaches its Call through a Ref that is
        // filled once call() returns. The result is moved onto the UI thread before
        // RequestCallback sees it, together with the epoch captured at start.
        call.element = a.chatApi().call(path, body) { r -> a.runOnUiThread { reply(r) } }.also(calls::add)
    }

    /** A new page: earlier replies lose their scope and the thread state starts empty. */
    private fun begin() {
        // leave() runs while roomId and input still point at the previous room, so that room's
        // draft is saved, and epoch is bumped before any request of the new page starts.
        leave()
        // This is set after leave(), which resets view to -1.
        view = a.viewGeneration
        loaded.clear(); receiptStates.clear(); receiptViews.clear()
        detail = null; threadError = null; historyButton = null; inboxBody = null
        loading = false; pendingSending = false; firstLoad = true; more = false; forceLatest = false
        unreadBelow = 0; acked = 0L; followBottom = true; restoringScroll = false
    }

    /** The page on display is no longer this one: the draft is kept, the room stops being the open one. */
    fun leave() {
        // This must come before roomId and input are nulled below; otherwise saveDraft would
        // return early without a room.
        saveDraft()
        // After this increment, every reply still arriving for the old page fails scopeValid.
        epoch++; view = -1; roomId = null; scroll = null; timeline = null; input = null
        calls.toList().forEach(Call::cancel); calls.clear()
        images?.clear(); images = null
        h.removeCallbacks(draftSaver)
        ChatSounds.leave()
        // Once visibleRoom is null, the notification runtime no longer treats any room as the one
        // on screen.
        NotificationRuntime.live?.visibleRoom = null
    }

    fun inbox() {
        begin()
        val body = ui.surface("iChat", a.companyName(), true).also { inboxBody = it }
        ui.navigation("Layanan")
        ui.add(body, text("Memuat percakapan…", 13f, muted))
        request("/api/v1/chat/inbox") { r ->
            // The server must disclose that office chats can be reviewed before any room is shown.
            val rooms = if (r.success && r.json.opt("monitoring_disclosed") == true) {
                // A room list that fails to parse becomes null and shows the same error page as a
                // failed request.
                runCatching { IChatContract.list(r.json, "rooms").map(IChatRoom::parse) }.getOrNull()
            } else null
            // inboxBody is cleared on error so a later rooms() call from live() returns early
            // instead of drawing into the error page.
            if (rooms == null) { inboxBody = null; ui.error("iChat", r.error ?: "Percakapan belum dapat dibaca.", ::inbox) } else rooms(rooms)
        }
    }

    private fun rooms(list: List<IChatRoom>) {
        // It only draws while the inbox body exists. On a room page, or after an error, inboxBody
        // is null and nothing happens.
        val body = inboxBody ?: return
        body.removeAllViews()
        ui.add(body, text("Percakapan kantor dapat ditinjau perusahaan sesuai kebijakannya.", 12f, muted))
        if (list.isEmpty()) ui.add(body, text("Belum ada percakapan.", 14f, muted), top = 12)
        list.forEach { room ->
            val preview = IChatContract.preview(room.last)
            // For example, a room with unread 3 and preview "Halo" shows "3 belum dibaca • Halo";
            // with 0 unread it shows only the preview.
            ui.option(body, room.name, if (room.unread > 0) "${room.unread} belum dibaca • $preview" else preview, "chat", RenderInboxAction(this, room.raw))
        }
        // Storing the signature of what was just drawn keeps live() from redrawing the same list
        // again.
        signature = list.joinToString("\n", transform = ChangedSignature)
    }

    /**
     * An id that IChatContract.id cannot read opens nothing.
     */
    fun dm(json: JSONObject) { IChatContract.id(json.opt("id"))?.let { a.openIChatRoom(it) } }

    fun open(room: Long, message: Long? = null) {
        begin()
        roomId = room; focusedMessage = message
        // The outbox must be restored for this account before its pending entries are examined
        // below.
        restoreOutbox()
        // leave() has already cancelled every earlier request, so an entry still marked pending
        // has nothing in flight. It is shown as failed with a tap-to-retry instead of sending
        // forever.
        outbox.forRoom(room).filter { it.state == "pending" }.forEach { it.state = "failed"; it.error = "Belum dikonfirmasi." }
        // The title comes from the live room list until loadDetail's reply supplies the room's own
        // name.
        page(NotificationRuntime.live?.rooms?.firstOrNull { it.id == room }?.name ?: "iChat")
        // The lambda lets IChatImages read roomId at each use rather than the value it has now.
        images = IChatImages(a, ui) { roomId }
        ChatSounds.enter(a, a.chatCompany(), a.chatUser(), room)
        NotificationRuntime.live?.let { it.visibleRoom = room; it.cancelRoom(room) }
        input?.setText(a.store.chatData(a.chatCompany(), a.chatUser(), "draft_$room").orEmpty())
        // loadDetail and fetch run side by side. The redraw in between already shows the loading
        // text and any outbox rows.
        loadDetail(); setPermission(); redraw(); fetch(false)
    }

    /** The thread page: header, the scrolling timeline, the jump to new messages and the composer. */
    private fun page(name: String) {
        val host = a.findViewById<FrameLayout>(R.id.nativeHost).apply { removeAllViews() }
        ui.navigation(null, false)
        val root = ui.col().apply { setBackgroundColor(0xFFF4F1EA.toInt()) }
        val head = ui.row().apply { setPadding(ui.dp(12), ui.dp(12), ui.dp(16), ui.dp(8)) }
        head.addView(ui.icon("back", ui.black, 24).also { it.contentDescription = "Kembali"; ui.click(it) { a.back() } }, LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)))
        val titles = ui.col()
        title = ui.text(name, 18f, ui.black, true).also { titles.addView(it) }
        status = text("", 12f, muted).also { titles.addView(it) }
        head.addView(titles, LinearLayout.LayoutParams(0, -2, 1f))
        head.addView(ui.text("Kelola", 13f, ui.blue, true).also { ui.click(it) { menu() } })
        root.addView(head)
        val list = ui.col().apply { setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(12)) }
        timeline = list
        scroll = ScrollView(a).apply {
            addView(list)
            setOnScrollChangeListener { _, _, _, _, _ ->
                if (restoringScroll) return@setOnScrollChangeListener
                // Reaching the bottom also drops focusedMessage, so the thread follows new
                // messages again.
                followBottom = isBottom()
                if (followBottom) focusedMessage = null
                updateLatest(); ackVisible()
            }
        }
        // A height of 0 with weight 1 gives the timeline all the height between the header and the
        // composer.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        latest = ui.text("", 13f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; setPadding(0, ui.dp(8), 0, ui.dp(8)); background = ui.shape(ui.blue, 16); visibility = View.GONE
            // The jump resets the unread counter, scrolls to the end and reports the newest
            // messages as read.
            ui.click(this) { unreadBelow = 0; scroll?.fullScroll(View.FOCUS_DOWN); updateLatest(); ackVisible() }
        }
        root.addView(latest, LinearLayout.LayoutParams(-2, -2).apply { gravity = Gravity.CENTER_HORIZONTAL })
        val bar = ui.row().apply { setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(10)); setBackgroundColor(Color.WHITE) }
        bar.addView(ui.text("Foto", 13f, ui.blue, true).also { ui.click(it) { a.pickChatPhoto() } })
        bar.addView(ui.text("Lokasi", 13f, ui.blue, true).also { it.setPadding(ui.dp(12), 0, ui.dp(8), 0); ui.click(it) { shareLocation() } })
        input = ui.field("Tulis pesan").apply {
            isSingleLine = false; maxLines = 4
            // Each edit reschedules draftSaver, so the draft is stored 600 ms after the last
            // change.
            addTextChangedListener(TextChangeWatcher { h.removeCallbacks(draftSaver); h.postDelayed(draftSaver, 600) })
        }
        bar.addView(input, LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(ui.text("Kirim", 14f, ui.blue, true).also { it.setPadding(ui.dp(12), 0, 0, 0); ui.click(it) { send() } })
        root.addView(bar)
        host.addView(root, FrameLayout.LayoutParams(-1, -1))
    }

    private fun loadDetail() {
        val room = roomId ?: return
        request("/api/v1/chat/room?id=$room") { r ->
            // A 403/404 means the room is gone for this account; other failures keep what is known.
            if (r.success) detail = runCatching { IChatContract.roomDetail(r.json, room) }.getOrNull()
            else if (r.status in setOf(403, 404)) detail = null
            // The permission and the status line both read detail, so both are refreshed after
            // every reply.
            setPermission(); updateStatus()
        }
    }

    fun setPermission() {
        val me = detail?.optJSONObject("me")
        // The header title only changes when the server's name is non-blank.
        detail?.label("name", "")?.takeIf(String::isNotBlank)?.let { title?.text = it }
        // Until the room's permissions are read the composer stays open; the server decides.
        val blocked = me?.opt("can_write") == false
        input?.isEnabled = !blocked
        // When the server gives a blank reason, the blocked hint falls back to a fixed sentence.
        input?.hint = if (blocked) detail?.label("write_blocked_reason", "")?.ifBlank { null } ?: "Anda tidak dapat menulis di percakapan ini." else "Tulis pesan"
    }

    fun updateStatus() {
        val live = NotificationRuntime.live
        // threadError wins over every other state. For example, when connected with a members
        // array of 5, the line reads "5 anggota • tersambung".
        status?.text = threadError ?: when {
            firstLoad -> "Memuat pesan…"
            live?.connected == true -> detail?.optJSONArray("members")?.let { "${it.length()} anggota • tersambung" } ?: "Tersambung"
            else -> live?.transportError ?: "Menyambungkan…"
        }
    }

    fun fetch(older: Boolean) {
        val room = roomId ?: return
        // Only paging back is held off while loading; a fetch of the latest page always goes out.
        if (older && loading) return
        // When paging back, before_id is the smallest loaded id: with ids 101 to 150 loaded it is
        // 101. With nothing loaded the call returns before loading is set.
        val before = if (older) (loaded.keys.firstOrNull() ?: return) else null
        loading = true
        if (older) historyButton?.isEnabled = false
        request("/api/v1/chat/messages?room_id=$room&limit=50" + (before?.let { "&before_id=$it" } ?: ""), done = FetchResult(this, older, room))
    }

    fun redraw(toBottom: Boolean = false) {
        val list = timeline ?: return
        val sc = scroll ?: return
        val serial = ++renderSerial
        // The first tagged row whose bottom lies below scrollY is the top row still partly
        // visible. Bubble rows carry their message id as tag. For example, a row with top 900 and
        // scrollY 950 gives offset -50.
        val saved = (0 until list.childCount).map(list::getChildAt).firstOrNull { it.tag != null && it.bottom > sc.scrollY }
            ?.let { ScrollAnchor(it.tag, it.top - sc.scrollY) }
        // This is set before the views are removed, so the scroll listener ignores events caused
        // by the rebuild.
        restoringScroll = true
        images?.beginRender(); receiptViews.clear(); list.removeAllViews()
        // The button is kept in historyButton so that fetch(true) can disable it while a page
        // loads.
        historyButton = if (more) ui.button("Muat pesan sebelumnya", false) { fetch(true) }.also { ui.add(list, it, bottom = 8) } else null
        threadError?.let { ui.add(list, text(it, 13f, ui.red)); ui.add(list, ui.button("Coba lagi", false) { fetch(false) }, top = 8) }
        if (firstLoad) ui.add(list, text("Memuat pesan…", 13f, muted))
        else if (loaded.isEmpty() && threadError == null) ui.add(list, text("Belum ada pesan.", 13f, muted))
        loaded.values.forEach { bubble(list, it) }
        // Outbox entries are drawn after every loaded message, so unconfirmed messages sit at the
        // bottom of the thread.
        roomId?.let(outbox::forRoom)?.forEach { pendingRow(list, it) }
        // The listener receives this redraw's serial and epoch, the saved anchor, toBottom and the
        // scroll position from before the rebuild.
        list.addOnLayoutChangeListener(RedrawLayoutListener(epoch, this, serial, toBottom, saved, sc.scrollY))
        list.requestLayout()
    }

    private fun bubble(list: LinearLayout, m: IChatMessage) {
        // The tag holds the message id that redraw uses as its scroll anchor.
        val row = LinearLayout(a).apply { gravity = if (m.mine) Gravity.END else Gravity.START; tag = m.id }
        val box = ChatBubbleLayout(a).apply {
            setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8))
            background = ui.shape(if (m.mine) 0xFFDCEFFB.toInt() else Color.WHITE, 16)
        }
        // The sender's name appears only on other people's messages in group rooms.
        if (!m.mine && detail?.optString("kind") == "group") ui.add(box, text(m.raw.label("sender_name", ""), 11f, ui.blue))
        val location = m.raw.optJSONObject("location")
        when {
            // A retracted message shows its body in the muted colour, whatever its kind.
            m.retracted -> ui.add(box, text(m.body, 14f, muted))
            m.kind == "image" -> {
                val image = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; contentDescription = "Foto pesan" }
                val label = text("Memuat foto…", 12f, muted)
                ui.add(box, image, 160); ui.add(box, label)
                // IChatImages fills the image and its label for this message id.
                images?.bind(m.id, image, label)
            }
            location != null -> {
                ui.add(box, text("${IChatContract.preview(m.raw)} • ${location.optDouble("lat")}, ${location.optDouble("lng")}", 14f, ui.black))
                // The stop button appears only on the user's own live_location message while its
                // active flag is true.
                if (m.mine && m.kind == "live_location" && location.opt("active") == true) ui.add(box, ui.button("Hentikan berbagi", false) {
                    request("/api/v1/chat/location/stop", JSONObject().put("message_id", m.id), StopLocationCallback(this))
                }, top = 6)
            }
            else -> ui.add(box, text(m.body, 15f, ui.black))
        }
        val foot = ui.row().apply { gravity = Gravity.END }
        // The time is shown in the company's time zone, and is empty when the message has no time.
        foot.addView(text(m.at?.atZone(a.companyTimeZone().toZoneId())?.format(DateTimeFormatter.ofPattern("HH:mm")).orEmpty(), 10f, muted))
        if (m.mine && !m.retracted) {
            // Until refreshSignals records a state, an own message shows as SENT; READ gets the
            // blue colour and the rest grey.
            val receipt = receiptStates[m.id] ?: ChatReceipt.SENT
            foot.addView(text(receipt.mark, 11f, if (receipt == ChatReceipt.READ) 0xFF0078B8.toInt() else 0xFF637987.toInt()).also {
                it.contentDescription = receipt.label; it.setPadding(ui.dp(6), 0, 0, 0); receiptViews[m.id] = it
            })
            // Only the user's own messages that are not yet retracted open the retract
            // confirmation on tap.
            ui.click(box) { ui.confirm("Tarik pesan?", "Pesan ditarik untuk semua anggota percakapan.", "Tarik", RetractAction(this, m)) }
        }
        box.addView(foot)
        row.addView(box, LinearLayout.LayoutParams(-2, -2))
        ui.add(list, row, top = 6)
    }

    private fun pendingRow(list: LinearLayout, p: IChatPending) {
        val failed = p.state == "failed"
        val row = LinearLayout(a).apply { gravity = Gravity.END }
        val box = ChatBubbleLayout(a).apply { setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8)); background = ui.shape(0xFFEEF2F5.toInt(), 16) }
        ui.add(box, text(IChatContract.preview(p.body), 15f, ui.black))
        ui.add(box, text(if (failed) "${p.error} Ketuk untuk mengirim ulang." else "Mengirim…", 11f, if (failed) ui.red else muted))
        // Retrying submits the same pending object, which keeps its client_id.
        if (failed) ui.click(box) { submit(p) }
        row.addView(box, LinearLayout.LayoutParams(-2, -2))
        ui.add(list, row, top = 6)
    }

    fun isBottom(): Boolean {
        // With no scroll view, or no content in it, the thread counts as being at the bottom.
        val sc = scroll ?: return true
        val content = sc.getChildAt(0) ?: return true
        // The thread counts as at the bottom within ui.dp(40) of the end. If that gives 100 px,
        // content 2000 with height 800 counts at scrollY 1100, because 1900 >= 1900.
        return sc.scrollY + sc.height >= content.height - ui.dp(40)
    }

    fun updateLatest() {
        // Reaching the bottom clears the unread counter before the badge is updated.
        if (isBottom()) unreadBelow = 0
        latest?.run { text = "$unreadBelow pesan baru ↓"; visibility = if (unreadBelow > 0) View.VISIBLE else View.GONE }
    }

    /** Seen up to the newest message of others once the bottom of the thread is on screen. */
    fun ackVisible() {
        val room = roomId ?: return
        // A read is sent only while the page is shown, the app is in front and the bottom is on
        // screen.
        if (!visible || !a.foreground || !isBottom()) return
        // Only messages from others are acknowledged. If there are none, nothing is sent.
        val upto = loaded.values.lastOrNull { !it.mine }?.id ?: return
        // Comparing against acked stops a repeat or lower id from being sent again. For example,
        // with acked 120 and upto 120 the method returns.
        if (upto <= acked) return
        acked = upto
        // The reply to this read report is discarded.
        request("/api/v1/chat/read", JSONObject().put("room_id", room).put("upto", upto), IChatReplyIgnored)
        NotificationRuntime.live?.cancelRoom(room)
    }

    /** The receipts of the newest own messages, read one after another. */
    fun refreshSignals() {
        val room = roomId ?: return
        // At most the 10 newest own messages that are not retracted are checked, starting at index
        // 0.
        refreshSignalsNext(loaded.values.filter { it.mine && !it.retracted }.takeLast(10).map { it.id }, this, room, 0)
    }

    /** A realtime change: the inbox is drawn again; the open room fetches when its row changed or it missed events. */
    fun live() {
        val rt = NotificationRuntime.live ?: return
        // When the page is no longer shown but the screen still holds one, leave() saves the draft
        // and cancels its calls.
        if (!visible) { if (view >= 0) leave(); return }
        val next = rt.rooms.joinToString("\n", transform = ChangedSignature)
        // An empty room list never counts as a change, so it does not blank the inbox.
        val changed = next != signature && rt.rooms.isNotEmpty()
        signature = next
        val room = roomId
        // consumeInvalidation comes first in the condition, so a pending invalidation is consumed
        // on every call even when the list also changed. The open room refetches its latest page
        // on either, and otherwise only refreshes receipts.
        if (room == null) { if (changed) rooms(rt.rooms) } else if (rt.consumeInvalidation(room) || changed) fetch(false) else refreshSignals()
        updateStatus()
    }

    private fun send() {
        val room = roomId ?: return
        val value = input?.text?.toString()?.trim().orEmpty()
        // An empty message only shows a toast; nothing is queued.
        if (value.isEmpty()) return a.toast("Pesan masih kosong.")
        // Clearing the field first means the stored draft becomes null before the message is
        // queued.
        input?.setText(""); saveDraft()
        val pending = outbox.add(room, JSONObject().put("kind", "text").put("body", value))
        // Persisting before submitting keeps the entry in the store if the process ends
        // mid-request.
        persistOutbox(); submit(pending)
    }

    fun submit(pending: IChatPending) {
        // The redraw(true) that follows asks the timeline to go to the bottom, where the new
        // "Mengirim…" row sits.
        pending.state = "pending"; pending.error = null; pendingSending = true
        // The same client_id goes with every attempt, so the server keeps one message however often it is sent.
        request("/api/v1/chat/send", pending.payload(), SubmitCallback(this, pending))
        redraw(true)
    }

    /** A picked photo, made at most 1280 px on its long side and sent as JPEG. */
    fun photo(uri: Uri) {
        // A picked photo is dropped unless a room is open and the page is visible.
        val room = roomId?.takeIf { visible } ?: return
        val picture = runCatching { a.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) } }.getOrNull()
            ?: return ui.message("Foto", "Foto belum dapat dibaca.")
        // For example, 4000×3000 gives a scale of 0.32 and a 1280×960 JPEG; smaller pictures keep
        // a scale of 1.
        val scale = minOf(1f, 1280f / maxOf(picture.width, picture.height))
        val jpeg = ByteArrayOutputStream().also {
            // coerceAtLeast(1) keeps a very thin picture from scaling to a zero side.
            Bitmap.createScaledBitmap(picture, (picture.width * scale).toInt().coerceAtLeast(1), (picture.height * scale).toInt().coerceAtLeast(1), true)
                .compress(Bitmap.CompressFormat.JPEG, 80, it)
        }
        val pending = outbox.add(room, JSONObject().put("kind", "image").put("name", "foto.jpg").put("mime", "image/jpeg")
            .put("data", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)))
        persistOutbox(); submit(pending)
    }

    private fun shareLocation() {
        // Without the permission, the user only gets a message; no permission request is made
        // here.
        if (ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return ui.message("Lokasi", "Izinkan akses lokasi untuk CyGap di pengaturan Android.")
        }
        val manager = a.getSystemService(LocationManager::class.java)
        // The last known GPS fix is tried before the network one. A provider that throws, or a
        // missing manager, counts as having no fix.
        val fix = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstNotNullOfOrNull { runCatching { manager?.getLastKnownLocation(it) }.getOrNull() }
            ?: return ui.message("Lokasi", "Lokasi belum tersedia. Nyalakan GPS lalu coba lagi.")
        ui.confirm("Kirim lokasi?", "Lokasi Anda saat ini dikirim ke percakapan ini.", "Kirim") { AttachmentLocation(this)(fix.latitude, fix.longitude) }
    }

    fun saveDraft() {
        val room = roomId ?: return
        // A blank draft is stored as null.
        a.store.chatData(a.chatCompany(), a.chatUser(), "draft_$room", input?.text?.toString()?.ifBlank { null })
    }

    fun persistOutbox() {
        // Only room, client_id and body are stored. State and error are not, so restoreOutbox
        // marks every entry as failed.
        val rows = outbox.all().map { JSONObject().put("room", it.room).put("client_id", it.clientId).put("body", it.body) }
        a.store.chatData(a.chatCompany(), a.chatUser(), "outbox", JSONArray(rows).toString())
    }

    /** The stored outbox of this account, read once; its entries wait for a tap to be sent again. */
    private fun restoreOutbox() {
        val scope = "${a.chatCompany()}:${a.chatUser()}"
        // The outbox is reloaded only when the account changes, which also clears the entries of
        // the previous account.
        if (scope == outboxScope) return
        outboxScope = scope; outbox.clear()
        // Unreadable stored data yields an empty list.
        val rows = runCatching { JSONArray(a.store.chatData(a.chatCompany(), a.chatUser(), "outbox") ?: "[]") }.getOrDefault(JSONArray())
        // Each row has its own runCatching, so one bad row is skipped without losing the others.
        for (i in 0 until rows.length()) runCatching {
            val row = rows.getJSONObject(i)
            outbox.restore(IChatPending(row.getLong("room"), row.getString("client_id"), row.getJSONObject("body"), "failed", "Belum terkirim."))
        }
    }

    fun groupMutation(body: JSONObject) {
        val room = roomId ?: return
        // The toString round trip copies the body, so adding room_id leaves the caller's object
        // unchanged.
        request("/api/v1/chat/group", JSONObject(body.toString()).put("room_id", room)) { r ->
            if (runCatching { IChatContract.mutationRoomId(r.json) }.getOrNull() == room) { loadDetail(); ui.message("Grup", "Anggota grup diperbarui.") }
            else ui.message("Belum tersimpan", r.error ?: "Perubahan grup belum dikonfirmasi.")
        }
    }

    fun personRow(parent: LinearLayout, item: JSONObject, onTap: () -> Unit) =
        ui.option(parent, item.label("name"), item.label(arrayOf("username", "role"), ""), "user", onTap)

    /** The room's actions; adding members and inviting everyone need the manage permission of a group. */
    private fun menu() {
        val box = ui.col().apply { setPadding(ui.dp(18), 0, ui.dp(18), 0) }
        val dialog = AlertDialog.Builder(a).setTitle(title?.text ?: "iChat").setView(ScrollView(a).apply { addView(box) })
            .setNegativeButton("Tutup", null).create()
        // Every item closes the dialog before running its action.
        fun item(name: String, detail: String, icon: String, action: () -> Unit) = ui.option(box, name, detail, icon) { dialog.dismiss(); action() }
        // The manage items appear only in group rooms where me.can_manage is true.
        if (detail?.optString("kind") == "group" && detail?.optJSONObject("me")?.opt("can_manage") == true) {
            item("Tambah anggota", "Cari karyawan perusahaan", "plus") { addMember() }
            item("Undang semua", "Semua karyawan aktif masuk grup", "user") {
                ui.confirm("Undang semua?", "Semua karyawan aktif perusahaan ditambahkan ke grup ini.", "Undang", RoomInviteAllAction(this))
            }
        }
        item("Hapus riwayat", "Hanya dari tampilan Anda", "refresh") {
            ui.confirm("Hapus riwayat?", "Riwayat hilang dari tampilan Anda; salinannya tetap disimpan perusahaan.", "Hapus", RoomClearAction(this))
        }
        // The label reflects the sound setting as it was when the menu opened.
        item(if (ChatSounds.enabled(a)) "Matikan bunyi chat" else "Nyalakan bunyi chat", "Bunyi kirim dan terima", "bell") { ChatSounds.toggle(a) }
        a.showAppDialog(dialog)
    }

    private fun addMember() {
        val root = ui.col().apply { setPadding(ui.dp(22), ui.dp(8), ui.dp(22), 0) }
        val query = ui.field("Cari nama karyawan"); ui.add(root, query)
        val results = ui.col(); ui.add(root, ScrollView(a).apply { addView(results) }, 300, 12)
        val dialog = AlertDialog.Builder(a).setTitle("Tambah anggota").setView(root).setNegativeButton("Tutup", null).create()
        query.addTextChangedListener(AddMemberTextWatcher(Ref.IntRef(), this, dialog, results))
        a.showAppDialog(dialog)
    }

    companion object {
        fun refreshSignalsNext(ids: List<Long>, screens: IChatScreens, id: Long, index: Int) {
            val message = ids.getOrNull(index) ?: return
            // Receipts are requested one message at a time. The chain stops when index passes the
            // end of ids or when the open room is no longer the one it started for.
            if (screens.roomId != id) return
            screens.request("/api/v1/chat/receipts?message_id=$message", done = RefreshSignalsNext(screens, message, index, ids, id))
        }
    }
}
