/*
 * Builds the native screens for the company's service modules: hotel rooms, housekeeping tasks,
 * live chat lists and threads, and WhatsApp devices with their connection history. Each public
 * method starts a fresh page through page() and fills it with cards, option rows and buttons from
 * the shared NativeUi helpers. Buttons and dialogs hand control back to MainActivity (navigate,
 * filterChat, openChat, chatMutation, openWaChannel, disconnectWa), which is where reloading and
 * mutations start. The chat thread screen differs from the others: it returns a render callback,
 * so the caller can redraw status, messages and warning in place without rebuilding the page.
 */
package id.fenrorel.app

import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * Holds no state of its own beyond the activity and UI helper, so every screen is drawn from the
 * arguments passed to its method.
 */
class BusinessScreens(
    internal val activity: MainActivity,
    internal val ui: NativeUi,
) {
    /**
     * Creates the surface first and only then calls navigation("Layanan"), so every screen here
     * gets the same navigation entry; the returned body is the container that all later content is
     * added to.
     */
    private fun page(title: String, subtitle: String): LinearLayout {
        val body = ui.surface(title, subtitle, true)
        ui.navigation("Layanan")
        return body
    }

    internal fun note(parent: LinearLayout, text: String) {
        ui.add(parent, ui.text(text, 12f, ui.muted), bottom = 14)
    }

    /**
     * A null value still produces a row, showing the fallback "Belum tersedia", so cards keep the
     * same set of labels whether or not the data is present.
     */
    internal fun line(parent: LinearLayout, label: String, value: String?) {
        ui.add(parent, ui.text("$label: ${value ?: "Belum tersedia"}", 13f, ui.muted), bottom = 9)
    }

    /**
     * Wraps the message in its own card, so placeholder states stand out as a card rather than as
     * plain text.
     */
    internal fun empty(parent: LinearLayout, text: String) {
        ui.add(parent, ui.card().apply { ui.add(this, ui.text(text, 18f, ui.black, true)) }, bottom = 16)
    }

    fun rooms(rooms: List<HotelRoom>, floor: Long? = null) {
        // Without the hotel module, the method renders nothing and only navigates to "Hotel".
        if (!activity.canUseModule("hotel")) {
            activity.navigate("Hotel")
            return
        }
        val body = page("Hotel", "Kamar • perusahaan aktif")
        ui.add(body, ui.button("Muat ulang", false) { activity.navigate("Hotel") }, bottom = 6)
        // With an empty list, only the placeholder is shown and the floor picker is skipped; the
        // closing note and housekeeping button are still added.
        if (rooms.isEmpty()) empty(body, "Belum ada kamar")
        if (rooms.isNotEmpty()) {
            ui.add(body, ui.button(if (floor == null) "Semua lantai" else "Lantai $floor", false) {
                // Floors are taken from the full list, not the filtered one, so the picker always
                // offers every floor. Example: floors [3, 1, 3] become [1, 3], items become
                // ["Semua lantai", "Lantai 1", "Lantai 3"], and tapping index 2 calls rooms with
                // floor 3.
                val floors = rooms.map { it.floor }.distinct().sorted()
                val items = listOf("Semua lantai") + floors.map { "Lantai $it" }
                val dialog = AlertDialog.Builder(activity).setTitle("Pilih lantai").setItems(items.toTypedArray()) { _, index ->
                    rooms(rooms, if (index == 0) null else floors[index - 1])
                }.create()
                activity.showAppDialog(dialog)
            }, bottom = 12)
        }
        // A null floor keeps every room; otherwise only rooms on that exact floor are drawn, in
        // their original order.
        rooms.filter { floor == null || it.floor == floor }.forEach { room ->
            val card = ui.card().apply {
                ui.add(this, ui.text("Kamar ${room.code}", 23f, ui.black, true))
                line(this, "Tipe", room.type)
                line(this, "Lantai", room.floor.toString())
                line(this, "Hunian", room.occupancy)
                line(this, "Housekeeping", room.housekeeping)
                line(this, "Jangan ganggu", if (room.dnd) "Aktif" else "Nonaktif")
            }
            ui.add(body, card, bottom = 14)
        }
        note(body, "Status hunian dan kebersihan ditampilkan terpisah sesuai data hotel. Kamar kosong belum tentu siap dijual.")
        ui.add(body, ui.button("Tugas housekeeping", false) { activity.navigate("Tugas hotel") }, bottom = 16)
    }

    /**
     * Unlike rooms, this screen has no module check and draws whatever tasks it is given.
     */
    fun tasks(tasks: List<HotelTask>) {
        val body = page("Tugas hotel", "Tugas housekeeping saya")
        ui.add(body, ui.button("Muat ulang", false) { activity.navigate("Tugas hotel") }, bottom = 6)
        if (tasks.isEmpty()) empty(body, "Belum ada tugas housekeeping")
        tasks.forEach { task ->
            val card = ui.card().apply {
                ui.add(this, ui.text("Kamar ${task.room}", 22f, ui.black, true))
                line(this, "Nomor tugas", task.id.toString())
                line(this, "Jenis", task.kind)
                line(this, "Status", task.status)
                line(this, "Petugas", task.assignee)
                note(this, ui.companyTimestamp(task.created))
            }
            ui.add(body, card, bottom = 14)
        }
    }

    /**
     * The filter must be one of the four keys below, because first() throws NoSuchElementException
     * when nothing matches.
     */
    fun threads(threads: List<ChatThread>, filter: String, query: String) {
        val body = page("Live chat", "Percakapan layanan pelanggan perusahaan")
        ui.add(body, ui.button("Cari percakapan", false) {
            // The field is prefilled with the current query, and confirming keeps the current
            // filter, so a search only replaces the query.
            val input = EditText(activity).apply { hint = "Nama atau isi percakapan"; setText(query) }
            val dialog = AlertDialog.Builder(activity).setTitle("Cari percakapan").setView(input)
                .setPositiveButton("Cari") { _, _ -> activity.filterChat(filter, input.text.toString()) }
                .setNegativeButton("Batal", null).create()
            activity.showAppDialog(dialog)
        }, bottom = 6)
        val filters = listOf("" to "Semua", "open" to "Terbuka", "mine" to "Ditugaskan kepada saya", "resolved" to "Selesai")
        val currentFilter = filters.first { it.first == filter }.second
        ui.add(body, ui.button(currentFilter, false) {
            val labels = filters.map { it.second }.toTypedArray()
            // The tapped index maps back to the same position in filters, and the current query is
            // kept, so changing the filter does not clear the search.
            val dialog = AlertDialog.Builder(activity).setTitle("Filter percakapan").setItems(labels) { _, index ->
                activity.filterChat(filters[index].first, query)
            }.create()
            activity.showAppDialog(dialog)
        }, bottom = 12)
        if (threads.isEmpty()) empty(body, "Tidak ada percakapan untuk pencarian ini")
        threads.forEach { thread ->
            val title = thread.visitor ?: "Percakapan #${thread.id}"
            val subtitle = listOfNotNull(thread.channel, thread.status, thread.lastAt?.let { ui.companyTimestamp(it) }).joinToString(" • ")
            ui.option(body, title, subtitle, "help") { activity.openChat(thread.id) }
        }
        note(body, "Menampilkan hingga 100 percakapan. Gunakan pencarian untuk mempersempit hasil.")
        ui.add(body, ui.button("Muat ulang", false) { activity.filterChat(filter, query) }, bottom = 16)
    }

    /**
     * Builds the static layout once and returns the render lambda; the caller can invoke it again
     * with a fresh thread, messages and an optional error to update the screen in place.
     */
    fun thread(initial: ChatThread, rows: List<ChatMessage>): (ChatThread, List<ChatMessage>, String?) -> Unit {
        val body = page(initial.visitor ?: "Percakapan #${initial.id}", "Live chat perusahaan")
        val status = ui.text("", 12f, ui.muted)
        ui.add(body, status)
        val messages = ui.col()
        ui.add(body, messages, bottom = 12)
        val warning = ui.text("", 12f, ui.muted)
        ui.add(body, warning, bottom = 16)
        // Reply, handover, resolve and reopen are offered only with livechat manage rights. Every
        // action targets the initial thread, never one passed to a later render.
        if (activity.canUseModule("livechat", "manage")) {
            NativeForm(activity, ui, body).apply {
                val reply = text("Balasan agen", multiline = true)
                submit("Kirim balasan") {
                    val text = reply.text.toString().trim()
                    // A blank reply is rejected by throwing from the submit block, before
                    // chatMutation is called.
                    if (text.isEmpty()) throw IllegalArgumentException("Tulis balasan terlebih dahulu.")
                    activity.chatMutation(initial, "reply", JSONObject().put("text", text), "Kirim balasan kepada ${initial.visitor ?: "percakapan #${initial.id}"}?\n\n$text")
                }
            }
            ui.add(body, ui.button("Tangani dengan agen", false) {
                activity.chatMutation(initial, "handover", JSONObject().put("mode", "agent"), "Alihkan percakapan ini untuk ditangani agen manusia?")
            }, bottom = 12)
            ui.add(body, ui.button("Tandai selesai", false) {
                // Resolve and reopen use the same "resolve" action and differ only in the done
                // flag.
                activity.chatMutation(initial, "resolve", JSONObject().put("done", true), "Tandai percakapan ini selesai?")
            }, bottom = 12)
            ui.add(body, ui.button("Buka kembali", false) {
                activity.chatMutation(initial, "resolve", JSONObject().put("done", false), "Buka kembali percakapan ini?")
            }, bottom = 12)
        }
        ui.add(body, ui.button("Buka ulang percakapan", false) { activity.openChat(initial.id) }, bottom = 16)
        ui.add(body, ui.button("Daftar percakapan", false) { activity.navigate("Live chat") }, bottom = 12)
        // Captured by the render lambda and so shared across its calls; null before the first
        // render guarantees the first call always draws the list.
        var lastMessages: List<ChatMessage>? = null
        // The message list is rebuilt only when the messages differ from the last rendered ones.
        val render: (ChatThread, List<ChatMessage>, String?) -> Unit = { thread, items, error ->
            status.text = listOfNotNull(thread.status, thread.mode, thread.channel).joinToString(" • ")
            if (lastMessages != items) {
                lastMessages = items
                messages.removeAllViews()
                if (items.isEmpty()) empty(messages, "Belum ada pesan")
                items.forEach { message ->
                    val card = ui.card().apply {
                        // An explicit author wins; otherwise direction "in" is labelled as the
                        // visitor and any other direction as the agent.
                        val author = message.author ?: if (message.direction == "in") "Pengunjung" else "Agen"
                        ui.add(this, ui.text(author, 12f, ui.red, true))
                        if (message.body.isNotBlank()) ui.add(this, ui.text(message.body, 14f, ui.black), bottom = 9)
                        // The type row is shown only for non-text messages, so attachments or
                        // other kinds are marked even when their body is blank.
                        if (message.type != "text") line(this, "Jenis pesan", message.type)
                        note(this, ui.companyTimestamp(message.at))
                    }
                    ui.add(messages, card, bottom = 10)
                }
            }
            warning.text = error ?: "Pesan diperiksa berkala saat layar ini aktif. Menampilkan maksimal 500 pesan terbaru."
        }
        // Draws the first state immediately with no error, so the default polling notice is shown
        // until a caller passes an error.
        render(initial, rows, null)
        return render
    }

    fun channels(channels: List<WaChannel>) {
        val body = page("Perangkat WhatsApp", "Status koneksi perusahaan")
        ui.add(body, ui.button("Muat ulang", false) { activity.navigate("Perangkat WhatsApp") }, bottom = 6)
        if (channels.isEmpty()) empty(body, "Belum ada perangkat WhatsApp")
        channels.forEach { channel ->
            ui.option(
                body,
                channel.label,
                listOfNotNull(channel.stateLabel, channel.phone, channel.branch).joinToString(" • "),
                "building",
            ) { activity.openWaChannel(channel.id) }
        }
    }

    fun channel(channel: WaChannel, events: List<JSONObject>) {
        val body = page(channel.label, "Perangkat WhatsApp")
        ui.add(body, ui.card().apply {
            line(this, "Nomor", channel.phone)
            line(this, "Cabang", channel.branch)
            line(this, "Koneksi", channel.stateLabel)
            line(this, "Langganan", channel.subscription)
            line(this, "Berlaku sampai", channel.paidUntil)
            // When sending is allowed, the server-based label is shown; otherwise the server's
            // block reason, or "Belum tersedia" when there is none.
            line(this, "Izin kirim perangkat", if (channel.canSend) "Tersedia menurut server" else channel.sendBlock ?: "Belum tersedia")
            channel.lastError?.let { line(this, "Informasi koneksi", it) }
        }, bottom = 14)
        // Disconnect is offered only with whatsapp manage rights; the rest of the detail view is
        // read-only.
        if (activity.canUseModule("whatsapp", "manage")) {
            ui.add(body, ui.button("Putuskan perangkat", false) { activity.disconnectWa(channel) }, bottom = 16)
        }
        ui.add(body, ui.text("Riwayat koneksi", 20f, ui.black, true), bottom = 24)
        if (events.isEmpty()) empty(body, "Belum ada kejadian koneksi")
        events.forEach { event ->
            val card = ui.card().apply {
                // getString throws JSONException when "event" or "at" is missing, so every event
                // object must carry both keys.
                ui.add(this, ui.text(event.getString("event"), 14f, ui.black, true))
                // The detail note is added only when label returns a non-blank string; with the ""
                // default, an event without detail gets no empty note.
                label(event, arrayOf("detail"), "").takeIf { it.isNotBlank() }?.let { note(this, it) }
                note(this, ui.companyTimestamp(event.getString("at")))
            }
            ui.add(body, card, bottom = 12)
        }
        ui.add(body, ui.button("Muat ulang", false) { activity.openWaChannel(channel.id) }, bottom = 18)
        ui.add(body, ui.button("Daftar perangkat", false) { activity.navigate("Perangkat WhatsApp") }, bottom = 12)
    }
}
