/*
 * Builds the WhatsApp screens: a service home, an inbox showing the latest message of each
 * conversation, and a conversation view with older-history paging and replies. Both list screens
 * draw from one shared WaTimeline through a replaceable render lambda, while fetchUpdates pulls
 * incremental updates and re-arms itself on the main-thread handler. The epoch counter ties each
 * network reply to the screen that issued it, so stop and open bump it before the next screen is
 * built. inbox clears all state through stop, whereas open keeps the timeline and only swaps the
 * render target.
 */
package id.fenrorel.app

import android.os.Handler
import android.os.Looper
import android.widget.TextView
import okhttp3.Call
import org.json.JSONObject

class WhatsappScreens(private val activity: MainActivity, private val ui: NativeUi) {
    /**
     * Shared message store for both screens; stop replaces it with a fresh instance, so returning
     * to the inbox restarts sync from the new timeline's cursor.
     */
    internal var timeline = WaTimeline()
    private val handler = Handler(Looper.getMainLooper())
    private var info: TextView? = null
    /**
     * Redraws whichever screen is current; fetchUpdates treats null as having no screen to feed
     * and stops polling.
     */
    private var render: (() -> Unit)? = null
    /**
     * The queued poll is kept so it can be removed before another is posted, leaving at most one
     * pending.
     */
    private var poll: Runnable? = null
    /**
     * In-flight update read; while it is set, fetchUpdates does nothing, so update reads never
     * overlap.
     */
    private var call: Call? = null
    // Bumped whenever the screen changes so that replies to older requests are ignored.
    private var epoch = 0
    /**
     * True when the last merge reported more pending updates; it chooses the empty-list text and
     * the refresh button label.
     */
    private var more = false
    /**
     * Pages fetched back to back in the current sync burst, capped at ten.
     */
    private var pageCount = 0
    private var selected: WaMessage? = null

    fun stop() {
        // Bumped first so a reply already on its way fails its owner check and is ignored.
        epoch++
        poll?.let(handler::removeCallbacks)
        poll = null
        call?.cancel()
        call = null
        render = null
        info = null
        selected = null
        timeline = WaTimeline()
        pageCount = 0
        more = false
    }

    /**
     * Every screen here opens a surface under the "Layanan" navigation entry.
     */
    private fun page(title: String, subtitle: String) = ui.surface(title, subtitle, true).also {
        ui.navigation("Layanan")
    }

    fun home() {
        val b = page("WhatsApp Studio", "Perangkat dan pesan perusahaan aktif")
        ui.option(b, "Pesan WhatsApp", "Baca dan balas percakapan dari perangkat perusahaan", "help") {
            activity.navigate("Pesan WhatsApp")
        }
        ui.option(b, "Perangkat WhatsApp", "Status koneksi dan riwayat perangkat", "building") {
            activity.navigate("Perangkat WhatsApp")
        }
    }

    fun inbox() {
        stop()
        val b = page("Pesan WhatsApp", "Percakapan dari pesan yang telah tersinkron")
        val search = NativeForm(activity, ui, b).text("Cari kontak atau isi pesan")
        val status = ui.text("Memuat pesan…", 12f, ui.muted)
        ui.add(b, status, top = 16)
        info = status
        val list = ui.col(); ui.add(b, list, top = 12)
        // Resetting pageCount lets the user resume a burst that stopped at the ten-page cap.
        val refresh = ui.button("Periksa pembaruan", false) { pageCount = 0; fetchUpdates() }
        ui.add(b, refresh, top = 18)
        // Groups messages by conversationId and keeps the highest-id message of each as its
        // preview, newest first, then filters by the search text against contact or body, ignoring
        // case. Example: ids 3 and 9 in conversation A and 7 in B give rows A (9), then B (7).
        render = {
            list.removeAllViews()
            val conversations = timeline.all().groupBy { it.conversationId }
                .values.mapNotNull { messages -> messages.maxByOrNull(WaMessage::id) }
                .sortedByDescending(WaMessage::id)
            val q = search.text.toString()
            val visible = conversations.filter {
                (it.contact ?: "").contains(q, true) || it.body.contains(q, true)
            }
            if (visible.isEmpty()) ui.add(list, ui.text(
                if (more) "Sedang menelusuri pesan perusahaan…" else "Belum ada percakapan pada pesan tersinkron.", 14f, ui.muted))
            visible.forEach { message ->
                val name = message.contact ?: "Percakapan #${message.conversationId}"
                ui.option(list, name, "${message.body.take(110)}\n${ui.companyTimestamp(message.at)}", "help") {
                    open(message)
                }
            }
            refresh.text = if (more) "Lanjutkan sinkronisasi" else "Periksa pembaruan"
        }
        // Typing only re-filters the loaded timeline and sends no request.
        search.addTextChangedListener(SimpleWatcher { render?.invoke() })
        fetchUpdates()
    }

    private fun schedule(delay: Long) {
        poll?.let(handler::removeCallbacks)
        val next = Runnable { fetchUpdates() }; handler.postDelayed(next, delay); poll = next
    }

    private fun fetchUpdates() {
        // A null render means stop ran and no screen is shown, so polling ends here.
        if (!activity.canUseModule("whatsapp") || render == null) return
        // When interaction is not ready yet, the update is retried after 1.5 s rather than
        // dropped.
        if (!activity.interactionReady()) { schedule(1_500L); return }
        if (call != null) return
        val owner = epoch
        call = activity.backgroundRead("/api/v1/wa/updates?since=${timeline.cursor}&limit=200") { response ->
            if (owner != epoch) return@backgroundRead
            call = null
            // mergeUpdates returns whether more pages remain; a thrown parse error is caught and
            // handled like a failed response.
            val result = if (response.success) runCatching { timeline.mergeUpdates(response.payload) } else null
            if (result?.isSuccess == true) {
                more = result.getOrThrow(); pageCount += 1; render?.invoke()
                info?.text = if (more) "Menyinkronkan pesan…" else
                    "Menampilkan hingga 500 pesan tersinkron. Status pengiriman mengikuti server."
                // Once caught up, the next poll comes in 5 s; while more remains, the next page
                // follows in 250 ms until ten pages in a row have arrived, then the refresh button
                // must continue. On failure only the error text is set and nothing is scheduled,
                // so polling resumes only through the button.
                if (!more) { pageCount = 0; schedule(5_000L) }
                else if (pageCount >= 10) info?.text =
                    "Masih ada pesan yang belum tersinkron. Ketuk Lanjutkan sinkronisasi." else schedule(250L)
            } else info?.text = response.error ?: "Pembaruan pesan belum dapat dibaca. Periksa kembali."
        }
    }

    private fun open(seed: WaMessage) {
        if (!activity.interactionReady()) return
        activity.inside = true
        // Stops inbox polling and claims a new epoch so that late inbox replies and this screen's
        // requests cannot cross.
        poll?.let(handler::removeCallbacks); call?.cancel(); call = null; val owner = ++epoch; selected = seed
        ui.loading("Percakapan WhatsApp")
        // History must load before the channel is requested, and both replies check their owner.
        // Once the view is built, fetchUpdates restarts polling, which now redraws this
        // conversation.
        activity.serviceRequest("/api/v1/wa/conversations/${seed.conversationId}?limit=100", onResult = { response ->
            if (owner != epoch) return@serviceRequest
            val loaded = if (!response.success) null
                else runCatching { timeline.history(response.payload, seed.conversationId, seed.channelId) }.getOrNull()
            if (loaded == null) {
                // Retry reruns open with the same seed, which takes a fresh epoch.
                ui.error("Percakapan", response.error ?: "Pesan belum dapat dibaca.") { open(seed) }
                return@serviceRequest
            }
            activity.serviceRequest("/api/v1/wa/channels/${seed.channelId}", onResult = { channelResponse ->
                if (owner != epoch) return@serviceRequest
                val channel = if (!channelResponse.success) null else runCatching {
                    // The channel must carry the seed's id; any failure leaves channel null, so
                    // the conversation still shows but without a reply form.
                    WaChannel.parse(channelResponse.payload.getJSONObject("channel")).also {
                        require(it.id == seed.channelId)
                    }
                }.getOrNull()
                conversation(seed, channel, response.payload); fetchUpdates()
            })
        })
    }

    private fun conversation(seed: WaMessage, channel: WaChannel?, payload: JSONObject) {
        val contact = seed.contact ?: "Percakapan #${seed.conversationId}"
        val b = page(contact, channel?.label ?: "WhatsApp perusahaan")
        val status = ui.text("", 12f, ui.muted); ui.add(b, status); info = status
        val list = ui.col(); ui.add(b, list, top = 12)
        // Shows only messages of this conversation on the seed's channel.
        render = {
            list.removeAllViews()
            timeline.all().filter {
                it.conversationId == seed.conversationId && it.channelId == seed.channelId
            }.forEach { message ->
                val card = ui.card()
                // "in" marks messages from the contact; any other direction is shown as sent by
                // the company.
                val who = if (message.direction == "in") message.contact ?: "Kontak" else "Perusahaan"
                ui.add(card, ui.text(who, 12f, ui.red, true))
                if (message.body.isNotEmpty()) ui.add(card, ui.text(message.body, 14f, ui.black), top = 8)
                if (message.type != "text") ui.add(card, ui.text("Lampiran: ${message.type}", 12f, ui.muted), top = 8)
                ui.add(card, ui.text("${ui.companyTimestamp(message.at)} • ${message.status}" +
                    if (message.status == "unknown") " (belum terkonfirmasi)" else "", 11f, ui.muted), top = 10)
                message.error?.let { ui.add(card, ui.text(it, 12f, ui.muted), top = 7) }
                ui.add(list, card, top = 10)
            }
        }
        render?.invoke()
        // Cursor for older history; it is null when nextBefore is absent or unreadable, and then
        // the load-older button is never added.
        var older = if (payload.isNull("nextBefore")) null else runCatching { Wire.long(payload, "nextBefore", 1L) }.getOrNull()
        val loadOlder = ui.button("Muat pesan sebelumnya", false) {
            // older is a captured var, so each successful page moves this cursor further back.
            val cursor = older ?: return@button
            if (!activity.interactionReady()) return@button
            val callOwner = epoch
            activity.serviceRequest("/api/v1/wa/conversations/${seed.conversationId}?before=$cursor&limit=100",
                onResult = { response ->
                if (callOwner != epoch) return@serviceRequest
                val fetched = if (!response.success) null else runCatching {
                    timeline.history(response.payload, seed.conversationId, seed.channelId)
                    val next = if (response.payload.isNull("nextBefore")) null else Wire.long(response.payload, "nextBefore", 1L)
                    // The next cursor must be strictly lower than the one just used, so every tap
                    // moves backward and a repeated cursor counts as a read error.
                    require(next == null || next < cursor)
                    next
                }
                if (fetched?.isSuccess == true) {
                    older = fetched.getOrThrow(); render?.invoke()
                    // Once older is null, further taps stop at the early return above.
                    if (older == null) ui.message("Riwayat", "Tidak ada halaman sebelumnya menurut server.")
                } else ui.message("Riwayat belum dapat dibaca",
                    response.error ?: "Muat ulang percakapan.")
            })
        }
        if (older != null) ui.add(b, loadOlder, top = 16)
        if (channel?.canSend == true) {
            val form = NativeForm(activity, ui, b)
            val reply = form.text("Tulis balasan", multiline = true)
            form.submit("Kirim balasan") {
                val text = reply.text.toString().trim()
                // A blank reply is rejected by throwing from the submit handler with a user-facing
                // text.
                if (text.isBlank()) throw IllegalArgumentException("Tulis pesan terlebih dahulu.")
                ui.confirm("Kirim balasan?",
                    "Kepada: ${seed.contact ?: "Percakapan #${seed.conversationId}"}\n" +
                        "Perangkat: ${channel.label}\n\n$text", "Kirim", send@{
                    if (!activity.interactionReady()) return@send
                    val callOwner = epoch
                    activity.replyWa(seed.conversationId, seed.channelId, text) { response ->
                        if (callOwner != epoch) return@replyWa
                        val sent = if (!response.success) null else runCatching {
                            WaMessage.parse(response.payload.getJSONObject("message")).also {
                                // The returned message counts as sent only if it is outgoing, in
                                // this conversation and channel, and has the exact trimmed text;
                                // otherwise it is reported as unconfirmed and not added.
                                require(it.conversationId == seed.conversationId &&
                                    it.channelId == seed.channelId &&
                                    it.direction == "out" && it.body == text)
                            }
                        }.getOrNull()
                        if (sent == null) ui.message("Pengiriman belum dikonfirmasi",
                            response.error ?: "Periksa percakapan sebelum mencoba lagi.")
                        else {
                            // Adds the confirmed message locally so it appears before the next
                            // poll.
                            timeline.add(listOf(sent)); reply.text.clear(); render?.invoke()
                            ui.message("Status pesan", sent.status +
                                if (sent.status == "unknown") " • pengiriman belum terkonfirmasi" else "")
                        }
                    }
                })
            }
        } else ui.add(b, ui.text(channel?.sendBlock ?:
            "Status perangkat belum mengizinkan balasan. Periksa Perangkat WhatsApp.", 13f,
            ui.muted), top = 18)
        // Going back calls inbox, which runs stop and so discards the timeline and restarts sync.
        ui.add(b, ui.button("Kembali ke pesan", false) { inbox() }, top = 18)
    }
}
