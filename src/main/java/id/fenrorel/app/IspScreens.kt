/*
 * Drives the technician's visit screens: a day schedule, a ticket detail page, and close or
 * revisit forms, each rebuilt from scratch on every render. Navigation through day, detail and
 * clear first calls reset, which raises gen, cancels the tracked calls, stops the GPS wait and
 * removes the countdown tick. Every asynchronous callback captures gen beforehand and does nothing
 * if it has changed. An action runs tapAction, then send (which waits for a GPS fix), then post
 * (which goes through host), then render. A failed post can loop back through a confirm dialog, a
 * set-point prompt or a timed resend. The form draft survives re-renders of its own ticket until
 * dropForm deletes its photo files.
 */
package id.fenrorel.app

import android.app.DatePickerDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.time.LocalDate
import kotlin.concurrent.thread
import okhttp3.Call
import org.json.JSONObject

// Screens for the technician's visit tickets: the day schedule, the ticket detail and the
// close/revisit forms. Requests go through `host`; every reply is applied on the UI thread
// only while its navigation generation is still current.
class IspScreens(
    private val activity: MainActivity,
    private val ui: NativeUi,
    private val host: IspHost,
) {
    // Work from a screen that has since been left must change nothing: each navigation's
    // callbacks are dropped once `gen` moves on.
    var gen = 0
        /**
         * Only reset raises it, so a caller outside this class can compare a captured value
         * against it but never move it.
         */
        private set

    // In-flight requests of the current screen; reset() cancels them.
    private var calls = mutableListOf<Call>()
    /**
     * Posts to the main looper, so the countdown Runnable runs on the UI thread that owns the
     * views it relabels.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the pending countdown step, so that reset, tapAction and a later countdown can pull it
     * off the handler with removeCallbacks.
     */
    private var tick: Runnable? = null
    /**
     * True from post until its reply arrives, and while submitForm encodes photos. Back, reload,
     * delete, pick and submit taps check it so that only one action runs at a time. reset clears
     * it.
     */
    var busy = false
        private set

    // The day shown and the ticket being looked at.
    var date = today()
        /**
         * Held as text; renderDay compares it with today() as a string, so both sides must use the
         * same format.
         */
        private set
    /**
     * render returns at once while this is null. detail keeps it when reloading the same id, so
     * the old page stays visible until the reply replaces it.
     */
    private var ticket: IspTicket? = null

    // Server rule for the second GPS fix, the last fix time and the GPS wait's stop hook.
    private var secondFix: Int? = null
    /**
     * Read here only as the newerThan bound for resends, so that a retry waits for a fix taken
     * after this time instead of reusing an older one.
     */
    var lastFixNanos = 0L
    /**
     * send sets it to the handle returned by watchTaskFix. reset calls it and then empties it.
     * finish also empties it once a fix arrives, so a later reset does not try to stop a wait that
     * has already ended.
     */
    var stopGps: () -> Unit = {}

    // The open close or revisit form, if any.
    var form: Form? = null
        private set

    // ONT serial typed for the network check.
    private var ontForCheck = ""

    // Action buttons of the current detail screen, by key.
    private val actionViews = mutableMapOf<String, TextView>()

    /**
     * Draft of a close form (kind "close") or a revisit form for one ticket id; renderForm treats
     * any kind other than "close" as a revisit. Checkboxes and TextWatchers write into these
     * fields, so text typed before a re-render is kept. preparing is passed to the readiness
     * checks as a flag when it is above zero, and it reserves camera and gallery slots against the
     * photo maximum.
     */
    class Form(val kind: String, val ticketId: Long) {
        val checked = mutableSetOf<String>()
        val photos = mutableListOf<File>()
        var note = ""
        var rx = ""
        var ont = ""
        var reason = ""
        var preparing = 0
        // Deletes the photo files from disk as well as from the list, so a dropped draft leaves no
        // files behind.
        fun discard() {
            photos.forEach { it.delete() }
            photos.clear()
        }
    }

    // ---------------------------------------------------------------------- navigation

    fun day(date: String? = null) {
        // reset comes first so that replies meant for the previous screen are ignored. dropForm
        // then deletes unsent photos, because going back to the schedule abandons any draft.
        reset()
        dropForm()
        ticket = null
        // A null or invalid date falls back to today.
        this.date = IspFlow.validDate(date) ?: today()
        // Captured after reset has raised gen; request runs done only while gen still equals this
        // value.
        val my = gen
        ui.loading("Jadwal teknisi")
        request(my, IspTeknisiContract.dayPath(this.date), done = { reply ->
            if (!reply.success) {
                failScreen(reply) { day(this.date) }
                return@request
            }
            runCatching { IspTeknisiContract.parseDay(reply.json) }
                .onSuccess {
                    // The day listing carries the server's rules.
                    it.raw.optJSONObject("rules")?.let { r ->
                        val extra = r.optInt("second_fix_seconds", 0)
                        // Only a positive value replaces secondFix. A missing rules block or a
                        // zero keeps the earlier value, which IspFlow.onFailure later receives.
                        if (extra > 0) secondFix = extra
                    }
                    renderDay(it)
                }
                .onFailure { ui.error("Jadwal teknisi", "Data jadwal belum dapat dibaca. Coba lagi.") { day(this.date) } }
        })
    }

    /**
     * Loads one ticket by id. A draft for the same ticket is kept, so a reload after an action
     * reopens the form; a draft for any other ticket is discarded. An id of zero or below goes to
     * the day list instead.
     */
    fun detail(id: Long, date: String? = null) {
        reset()
        IspFlow.validDate(date)?.let { this.date = it }
        if (form?.ticketId != id) dropForm()
        if (id <= 0) { day(this.date); return }
        val my = gen
        // When reloading the ticket already on screen, the current page stays up instead of
        // showing a loading view.
        if (ticket?.id != id) { ticket = null; ontForCheck = ""; ui.loading("Rincian tiket") }
        request(my, IspTeknisiContract.ticketPath(id), done = { reply ->
            if (!reply.success) {
                failScreen(reply) { detail(id) }
                return@request
            }
            runCatching { IspTeknisiContract.ticketFromReply(reply.json) }
                .onSuccess { ticket = it; render() }
                .onFailure { ui.error("Rincian tiket", "Data tiket belum dapat dibaca. Coba lagi.") { detail(id) } }
        })
    }

    // Stops every timer, cancels every request, keeps nothing.
    fun clear() {
        // reset runs before dropForm, so the submit thread's UI callback, which checks gen, is
        // already stale when the files it reads are deleted.
        reset()
        dropForm()
        ticket = null
        actionViews.clear()
        ontForCheck = ""
    }

    private fun reset() {
        // From here on, every generation captured earlier counts as stale.
        gen++
        calls.forEach { runCatching { it.cancel() } }
        // After each call is cancelled, the list is replaced, so later requests start a fresh set
        // for the next reset.
        calls = mutableListOf()
        // Stops any running GPS wait, then forgets the hook so a second reset has nothing left to
        // stop.
        stopGps()
        stopGps = {}
        // Removing the pending tick keeps a countdown from resending after navigation; each tick
        // also checks gen on its own.
        tick?.let(handler::removeCallbacks)
        tick = null
        // The cancelled post can no longer report back, so busy is cleared here instead of in its
        // reply.
        busy = false
    }

    private fun dropForm() {
        form?.discard()
        form = null
    }

    /**
     * LocalDate.toString gives an ISO-8601 date in the device's default time zone.
     */
    private fun today() = LocalDate.now().toString()

    // ----------------------------------------------------------------------- network

    // A reply is applied only while its screen is still current (gen unchanged).
    private fun request(my: Int, path: String, body: JSONObject? = null, key: String? = null,
                        done: (ApiReply) -> Unit) {
        // The host's callback may arrive on any thread. It moves to the UI thread, where gen is
        // read and written, before the check is made.
        val call = host.ispRequest(path, body, key) { reply ->
            activity.runOnUiThread {
                // For example, a request made at gen 4 whose reply lands after a back tap has
                // raised gen to 5 is dropped without calling done.
                if (my == gen) done(reply)
            }
        }
        // Only non-null calls are tracked for reset to cancel.
        if (call != null) calls.add(call)
    }

    private fun failScreen(reply: ApiReply, retry: () -> Unit) {
        val failure = IspTeknisiContract.failure(reply.status, reply.json)
        // A status of 0 is shown as no connection. Otherwise the server's message is used, with a
        // generic text when that message is blank. retry is what the error screen runs again.
        val text = when {
            failure.status == 0 -> IspFlow.OFFLINE
            failure.message.isBlank() -> "Data belum dapat dimuat."
            else -> failure.message
        }
        ui.error("Jadwal teknisi", text, retry)
    }

    private fun spinner() = ProgressBar(activity).apply {
        // The indeterminate animation takes the app's red tint.
        indeterminateTintList = ColorStateList.valueOf(ui.red)
    }

    // ------------------------------------------------------------------------ day list

    private fun renderDay(d: IspDay) {
        // Builds the schedule page: the date row, the Today and Reload buttons, then either one
        // tappable card per visit or a single empty card.
        val page = ui.surface(
            "Jadwal teknisi",
            d.technicianName.ifBlank { "Kunjungan tiket pelanggan" },
        )
        ui.navigation(null)

        val pick = ui.row()
        pick.addView(
            ui.button("‹", false) { day(IspFlow.shift(date, -1)) }.apply {
                contentDescription = "Hari sebelumnya"
            },
            LinearLayout.LayoutParams(ui.dp(52), ui.dp(48)),
        )
        pick.addView(
            ui.text(date, 15f, ui.black, true).apply {
                gravity = Gravity.CENTER
                minHeight = ui.dp(48)
                contentDescription = "Pilih tanggal, $date"
                // Tapping the date text opens the platform date picker.
                ui.click(this) { pickDate() }
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
        )
        pick.addView(
            ui.button("›", false) { day(IspFlow.shift(date, 1)) }.apply {
                contentDescription = "Hari berikutnya"
            },
            LinearLayout.LayoutParams(ui.dp(52), ui.dp(48)),
        )
        ui.add(page, pick)

        val tools = ui.row()
        // The Today button appears only while another day is shown.
        if (date != today())
            tools.addView(ui.button("Hari ini", false) { day() },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    .apply { marginEnd = ui.dp(8) })
        tools.addView(ui.button("Muat ulang", false) { day(date) },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        ui.add(page, tools, top = 10)

        if (d.items.isEmpty()) {
            val empty = ui.card()
            ui.add(empty, ui.icon("calendar", ui.muted, 36))
            ui.add(empty, ui.text(IspFlow.EMPTY_DAY, 16f, ui.black, true), top = 16)
            ui.add(page, empty, top = 18)
            // An empty day ends with the empty card; no visit loop runs.
            return
        }
        d.items.forEach { item ->
            val card = ui.card()
            val head = ui.row()
            head.addView(
                ui.text(IspFlow.timeRange(item.visitStart, item.visitEnd), 13f, ui.red, true),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            head.addView(ui.text(item.number, 12f, ui.muted, true))
            ui.add(card, head)

            ui.add(card, ui.text(item.title.ifBlank { item.typeLabel }, 16f, ui.black, true), top = 8)
            ui.add(card, badges(item), top = 8)
            if (item.statusText.isNotBlank()) ui.add(card, ui.text(item.statusText, 13f, ui.muted), top = 8)

            ui.add(card, ui.text(item.customerName, 14f, ui.black, true), top = 10)
            if (item.address.isNotBlank()) ui.add(card, ui.text(item.address, 13f, ui.muted), top = 4)
            // The SLA badge is drawn only when the ticket has SLA info with non-blank text.
            item.sla?.takeIf { it.text.isNotBlank() }?.let { ui.add(card, sla(it), top = 10) }

            card.contentDescription = "${item.number}, ${item.statusLabel}, ${item.customerName}"
            // Passes the listed date so that detail keeps it for the later "back to schedule" tap.
            ui.click(card) { detail(item.id, date) }
            ui.add(page, card, top = 14)
        }
    }

    private fun pickDate() {
        // If date does not parse, the picker opens on today instead of failing.
        val current = runCatching { LocalDate.parse(date) }.getOrDefault(LocalDate.now())
        val dialog = DatePickerDialog(
            activity,
            { _, year, month, dayOfMonth -> day(LocalDate.of(year, month + 1, dayOfMonth).toString()) },
            current.year, current.monthValue - 1, current.dayOfMonth,
        )
        activity.showAppDialog(dialog)
    }

    // ----------------------------------------------------------------------- details

    private fun badge(text: String, color: Int, bg: Int) =
        ui.text(text, 11f, color, true).apply {
            // A rounded background with radius 9 and padding of 9 by 6 dp gives the pill shape
            // shared by status, type, priority and SLA badges.
            background = ui.shape(bg, 9)
            setPadding(ui.dp(9), ui.dp(6), ui.dp(9), ui.dp(6))
        }

    private fun badges(item: IspTicket): LinearLayout {
        val row = ui.row().apply { gravity = Gravity.TOP }
        // The status badge falls back to the raw status when there is no label; -2 is
        // WRAP_CONTENT. Type and priority badges are added only when their labels are non-blank.
        row.addView(badge(item.statusLabel.ifBlank { item.status }, ui.red, 0xFFE8F4FC.toInt()),
            LinearLayout.LayoutParams(-2, -2))
        if (item.typeLabel.isNotBlank())
            row.addView(badge(item.typeLabel, ui.muted, 0xFFF3F6FA.toInt()),
                LinearLayout.LayoutParams(-2, -2).apply { marginStart = ui.dp(8) })
        if (item.priorityLabel.isNotBlank())
            row.addView(badge(item.priorityLabel, ui.muted, 0xFFF3F6FA.toInt()),
                LinearLayout.LayoutParams(-2, -2).apply { marginStart = ui.dp(8) })
        return row
    }

    /**
     * Maps the tone returned by IspFlow.slaTone to colours: "ok" is green, "bad" is red, "warn" is
     * amber, and any other tone is muted grey.
     */
    private fun sla(info: IspSla) = when (IspFlow.slaTone(info.state)) {
        "ok" -> badge(info.text, 0xFF197450.toInt(), 0xFFE8F5EE.toInt())
        "bad" -> badge(info.text, 0xFFB84343.toInt(), 0xFFFFEEEE.toInt())
        "warn" -> badge(info.text, 0xFF956000.toInt(), 0xFFFFF5DD.toInt())
        else -> badge(info.text, ui.muted, 0xFFF3F6FA.toInt())
    }

    /**
     * Rebuilds the whole detail page for ticket. note is a one-off banner that is not stored, so
     * the next render without it removes the banner. When the open draft belongs to this ticket,
     * the form page is drawn instead and receives note.
     */
    fun render(note: String? = null) {
        val item = ticket ?: return
        actionViews.clear()
        form?.takeIf { it.ticketId == item.id }?.let { renderForm(item, it, note); return }

        // The scroll offset is read before the page is replaced and restored at the end, so
        // re-rendering after each tap keeps the user's place.
        val scroll = ui.contentScrollY()
        val page = ui.surface(item.number, item.typeLabel)
        ui.navigation(null)
        // Back is ignored while busy, because day() would reset and cancel the action in flight.
        ui.add(page, ui.button("‹  Kembali ke jadwal", false) { if (!busy) day(date) }
            .apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL })

        val work = ui.card()
        ui.add(work, badges(item))
        ui.add(work, ui.text(item.title.ifBlank { item.typeLabel }, 18f, ui.black, true), top = 12)
        if (item.statusText.isNotBlank()) ui.add(work, ui.text(item.statusText, 13f, ui.muted), top = 6)
        item.sla?.let { if (it.text.isNotBlank()) ui.add(work, sla(it), top = 10) }
        ui.add(work, ui.text(IspFlow.timeRange(item.visitStart, item.visitEnd) + (item.visitDate?.let { " • $it" } ?: ""),
            13f, ui.muted), top = 10)
        if (item.complaint.isNotBlank()) {
            val box = ui.col()
            box.background = ui.shape(0xFFF0F7FD.toInt(), 14)
            box.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14))
            ui.add(box, ui.text("KELUHAN", 11f, ui.red, true))
            ui.add(box, ui.text(item.complaint, 14f, ui.black), top = 6)
            ui.add(work, box, top = 14)
        }
        ui.add(page, work, top = 12)

        // Customer: dial and navigate open the platform apps, never in-app.
        val customer = ui.card()
        ui.add(customer, ui.text("PELANGGAN", 11f, ui.red, true))
        ui.add(customer, ui.text(item.customerName, 16f, ui.black, true), top = 6)
        if (item.address.isNotBlank()) ui.add(customer, ui.text(item.address, 13f, ui.muted), top = 4)
        val links = ui.row()
        // When IspFlow.dialNumber yields null there is no Call button; the same applies to
        // directions when navigateUrl is null.
        IspFlow.dialNumber(item.customerPhone)?.let { number ->
            links.addView(
                ui.button("Telepon", false) { open(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = ui.dp(8) },
            )
        }
        IspFlow.navigateUrl(item)?.let { url ->
            links.addView(
                ui.button("Petunjuk arah", false) { open(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
        }
        // The link row is added only if it holds at least one button.
        if (links.childCount > 0) ui.add(customer, links, top = 12)
        // Shown when the customer's location still needs a point, to explain the set-point prompt
        // that may follow.
        item.location?.takeIf { it.needsPoint }?.let {
            ui.add(customer, ui.text("Titik pelanggan belum ada. Saat tiba, aplikasi akan menawarkan titik dari posisi Anda.",
                12f, ui.muted), top = 10)
        }
        ui.add(page, customer, top = 12)

        note?.let { ui.add(page, notice(it), top = 12) }
        networkSection(page, item)

        val actions = ui.card()
        ui.add(actions, ui.text("TINDAKAN", 11f, ui.red, true))
        // The network-check button is taken out of this list and drawn in networkSection, next to
        // its ONT field.
        val buttons = IspFlow.buttons(item, busy).filterNot { it.key == "cek-jaringan" }
        if (buttons.isEmpty())
            ui.add(actions, ui.text(if (item.mine) "Tidak ada tindakan untuk status ini." else "Tiket ini bukan tugas Anda.",
                13f, ui.muted), top = 8)
        buttons.forEach { ui.add(actions, actionButton(it), top = 10) }
        // While busy, a spinner sits under the action buttons.
        if (busy) ui.add(actions, spinner(), 36, 12)
        ui.add(page, actions, top = 12)

        if (item.photoList.isNotEmpty()) {
            val photos = ui.card()
            ui.add(photos, ui.text("FOTO KUNJUNGAN", 11f, ui.red, true))
            val row = ui.row()
            // Thumbnails load asynchronously. The captured gen stops a bitmap that arrives after
            // navigation from being set on a view that has been replaced.
            val my = gen
            // At most 12 thumbnails are shown; photos whose URL gives no thumb path are skipped.
            item.photoList.take(12).forEach { photo ->
                val path = IspFlow.thumbPath(photo.url) ?: return@forEach
                val thumb = ImageView(activity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = ui.shape(0xFFF3F6FA.toInt(), 10)
                    contentDescription = "Foto kunjungan ${photo.at}"
                }
                row.addView(thumb, LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)).apply { marginEnd = ui.dp(8) })
                host.ispImage(path) { bitmap ->
                    activity.runOnUiThread { if (my == gen && bitmap != null) thumb.setImageBitmap(bitmap) }
                }
            }
            ui.add(photos, HorizontalScrollView(activity).apply { addView(row) }, top = 10)
            ui.add(page, photos, top = 12)
        }

        val timeline = IspFlow.timeline(item.timeline)
        if (timeline.isNotEmpty()) {
            val time = ui.card()
            ui.add(time, ui.text("RIWAYAT", 11f, ui.red, true))
            timeline.forEach { event ->
                ui.add(time, ui.text(event.event, 14f, ui.black, true), top = 12)
                // Joins the non-blank parts of by and at with a bullet. If by is blank, only at is
                // shown; if both are blank, the line is left out.
                val who = listOf(event.by, event.at).filter { it.isNotBlank() }.joinToString(" • ")
                if (who.isNotBlank()) ui.add(time, ui.text(who, 12f, ui.muted), top = 2)
                if (event.note.isNotBlank()) ui.add(time, ui.text(event.note, 13f, ui.muted), top = 2)
            }
            ui.add(page, time, top = 12)
        }

        // Reload is ignored while busy, for the same reason as the back button.
        ui.add(page, ui.button("Muat ulang", false) { if (!busy) detail(item.id) }, top = 14)
        ui.restoreContentScroll(scroll)
    }

    private fun notice(text: String): LinearLayout {
        val box = ui.col()
        box.background = ui.shape(0xFFFFF5DD.toInt(), 14)
        box.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12))
        box.addView(ui.text(text, 13f, 0xFF956000.toInt(), true))
        return box
    }

    /**
     * Stores the button in actionViews under its key, so countdown can rewrite its label later. A
     * disabled button with a reason shows that reason underneath it.
     */
    private fun actionButton(btn: IspFlow.Button): LinearLayout {
        val holder = ui.col()
        val button = ui.button(btn.label, true) { tapAction(btn) }
        enable(button, btn.enabled)
        holder.addView(button, LinearLayout.LayoutParams(-1, -2))
        if (!btn.enabled && btn.reason != null) {
            holder.addView(ui.text(btn.reason, 12f, ui.muted).apply { setPadding(0, ui.dp(4), 0, 0) })
        }
        actionViews[btn.key] = button
        return holder
    }

    private fun enable(view: View, on: Boolean) {
        view.isEnabled = on
        // A disabled view is dimmed to 45% opacity as well as made untappable.
        view.alpha = if (on) 1f else 0.45f
    }

    // Opens an exported platform app; a failure is a message, never a crash.
    private fun open(intent: Intent) {
        // runCatching turns a missing handler app, or any other start failure, into a message.
        runCatching { activity.startActivity(intent) }.onFailure {
            ui.message("Belum dapat dibuka", "Aplikasi untuk tautan ini belum tersedia di perangkat.")
        }
    }

    // ----------------------------------------------------------------- network check

    private fun networkSection(page: LinearLayout, item: IspTicket) {
        // The section is skipped only when IspFlow reports it hidden and there is no stored
        // result, so a past result stays visible even when no new check is offered.
        val view = IspFlow.network(item.networkCheckLast)
        if (!IspFlow.networkVisible(item) && view == IspFlow.NetView.None) return
        val card = ui.card()
        ui.add(card, ui.text("CEK JARINGAN", 11f, ui.red, true))
        when (view) {
            is IspFlow.NetView.Neutral ->
                ui.add(card, netBox(view.text, view.notes, ui.muted, 0xFFF3F6FA.toInt()), top = 10)
            is IspFlow.NetView.Passed ->
                ui.add(card, netBox(view.text, view.notes, 0xFF197450.toInt(), 0xFFE8F5EE.toInt()), top = 10)
            is IspFlow.NetView.Failed ->
                ui.add(card, netBox(view.text, view.notes, 0xFFB84343.toInt(), 0xFFFFEEEE.toInt()), top = 10)
            // A None result draws only the header, along with the check button if there is one.
            IspFlow.NetView.None -> Unit
        }
        val check = IspFlow.buttons(item, busy).firstOrNull { it.key == "cek-jaringan" }
        if (check != null) {
            // ontForCheck lives outside the draft, so a serial typed here survives re-renders;
            // tapAction reads it when the check is sent.
            if (IspFlow.showOntSn(item)) {
                val sn = ui.field("SN ONT (opsional untuk cek)", ontForCheck)
                sn.addTextChangedListener(watch { ontForCheck = it })
                ui.add(card, sn, top = 10)
            }
            ui.add(card, actionButton(check), top = 10)
            ui.add(card, ui.text("Cek jaringan bisa memakan waktu hingga 40 detik.", 12f, ui.muted), top = 6)
        }
        ui.add(page, card, top = 12)
    }

    private fun netBox(text: String, notes: List<String>, color: Int, bg: Int): LinearLayout {
        val box = ui.col()
        box.background = ui.shape(bg, 14)
        box.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12))
        box.addView(ui.text(text, 14f, color, true))
        notes.forEach { line ->
            box.addView(ui.text("• $line", 13f, if (color == ui.muted) ui.black else color).apply {
                setPadding(0, ui.dp(4), 0, 0)
            })
        }
        return box
    }

    // -------------------------------------------------------------------------- taps

    private fun tapAction(btn: IspFlow.Button) {
        // Buttons that carry a form kind open that form instead of posting. Every other button
        // posts at once.
        val current = ticket ?: return
        if (busy || !btn.enabled) return
        btn.form?.let {
            // The new draft carries the current ticket's id, so the render below shows the form
            // page.
            form = Form(it, current.id)
            render()
            return
        }
        val body = JSONObject()
        // The ONT serial is sent only for the network check, only while its field is shown, and
        // only when non-blank, with surrounding spaces trimmed.
        if (btn.key == "cek-jaringan" && IspFlow.showOntSn(current) && ontForCheck.isNotBlank())
            body.put("ont_sn_new", ontForCheck.trim())
        // A manual tap cancels any running countdown, so it cannot race the automatic resend.
        tick?.let(handler::removeCallbacks); tick = null
        // With a null build, the body holds only fields known before the GPS fix.
        send(IspFlow.Tap(btn.key), body, build = null)
    }

    // Once location access is settled, waits for a fix newer than newerThan and posts the
    // action with it; the wait can be stopped through stopGps.
    fun send(tap: IspFlow.Tap, body: JSONObject, newerThan: Long = 0, build: (IspFix.() -> JSONObject)?) {
        // Nothing is sent when no ticket is loaded.
        val current = ticket ?: return
        val my = gen
        val finish: (IspFix) -> Unit = { fix ->
            activity.runOnUiThread {
                // A fix that arrives after navigation is dropped without posting.
                if (my != gen) return@runOnUiThread
                // The wait has ended, so its stop hook is discarded and a later reset will not
                // call it.
                stopGps = {}
                // The body is copied through its JSON text, so the caller's body stays unchanged
                // for resends; post receives both.
                val payload = JSONObject(body.toString())
                val rebuilt = build?.invoke(fix)
                // build runs with the fix as its receiver, and every key it returns is added to
                // the copy or overwrites the key already there.
                rebuilt?.keys()?.forEach { name -> payload.put(name, rebuilt.get(name)) }
                payload.put("location", JSONObject().apply {
                    // Accuracy is rounded to whole metres; 12.6 becomes 13, for example.
                    put("lat", fix.lat); put("lng", fix.lng); put("accuracy_m", Math.round(fix.accuracy).toInt())
                    // is_mocked is added only when the fix is mocked; otherwise the key is left
                    // out.
                    if (fix.isMock) put("is_mocked", true)
                })
                post(current, tap, payload, body, build)
            }
        }
        // The fix watch starts only after location access is settled and only if the screen is
        // still current.
        activity.requestTaskLocation {
            if (my == gen) {
                // An earlier wait still running is stopped first, so only one fix posts.
                stopGps()
                stopGps = activity.watchTaskFix(newerThan, finish)
            }
        }
    }

    /**
     * original is the body before location was added. Resends through send use it, so a new fix
     * supplies the location. The plain "Kirim ulang" retry reposts body together with its old
     * location.
     */
    private fun post(item: IspTicket, tap: IspFlow.Tap, body: JSONObject, original: JSONObject,
                     build: (IspFix.() -> JSONObject)?) {
        val my = gen
        // busy is set before the request, and the render at the end shows the spinner and the
        // disabled buttons.
        busy = true
        request(my, IspTeknisiContract.actionPath(item.id, tap.action), body, tap.key) { reply ->
            busy = false
            if (reply.success) {
                // A successful close or revisit ends the draft; dropForm also deletes its photo
                // files.
                val closedOrRevisit = tap.action == "tutup" || tap.action == "kunjungan-ulang"
                if (closedOrRevisit) dropForm()
                val parsed = runCatching { IspTeknisiContract.ticketFromReply(reply.json) }.getOrNull()
                if (parsed != null) {
                    ticket = parsed
                    // Analytics are sent only when IspFlow.track returns a pair for this action
                    // and ticket.
                    IspFlow.track(tap.action, parsed)?.let { host.ispTrack(it.first, it.second) }
                    render()
                    if (closedOrRevisit) ui.message("Tersimpan", "Kunjungan sudah dicatat.")
                } else {
                    // When the reply cannot be parsed, close and revisit are tracked against the
                    // ticket held before the reload.
                    if (closedOrRevisit) ticket?.let { current ->
                        IspFlow.track(tap.action, current)?.let { analytics ->
                            host.ispTrack(analytics.first, analytics.second)
                        }
                    }
                    // The reload refetches the ticket, which gives it the state from the server.
                    detail(item.id)
                }
                return@request
            }
            val failure = IspTeknisiContract.failure(reply.status, reply.json)
            // A network-check result carried by the failure updates the shown check even though
            // the action failed; nothing changes if no ticket is loaded.
            failure.networkCheck?.let { ticket = ticket?.copy(networkCheckLast = it) }
            // IspFlow.onFailure picks the next step from the failure, whether this try was an
            // automatic resend, whether a set-point was requested, and the server's secondFix
            // rule.
            when (val outcome = IspFlow.onFailure(failure, tap.autoUsed, tap.setPoint, secondFix)) {
                is IspFlow.Outcome.Message -> {
                    render(outcome.text)
                    // On reload, detail keeps the same ticket, so the banner stays until the fresh
                    // reply renders without it. Otherwise a status of 0 offers to repost the same
                    // payload, guarded by gen so that a dialog answered after leaving does
                    // nothing.
                    if (outcome.reload) detail(item.id)
                    else if (failure.status == 0) ui.confirm(
                        "Tidak tersambung", outcome.text, "Kirim ulang",
                        { if (my == gen) post(item, tap, body, original, build) },
                    )
                }
                is IspFlow.Outcome.AskSetPoint -> {
                    render(outcome.text)
                    // On confirm, the original body is sent again with setPoint set, waiting for a
                    // fix newer than lastFixNanos.
                    ui.confirm(
                        IspFlow.SET_POINT_TITLE,
                        outcome.text, "Tetapkan",
                        { if (my == gen) send(tap.withSetPoint(), original, lastFixNanos, build) },
                    )
                }
                is IspFlow.Outcome.Countdown -> { render(outcome.text); countdown(tap, original, outcome, build) }
            }
        }
        // Runs before the reply arrives, because the reply is posted to the UI thread later; this
        // draws the busy state.
        render()
    }

    // Counts down the server's wait, then sends again asking for a fix newer than the last one.
    private fun countdown(tap: IspFlow.Tap, original: JSONObject, outcome: IspFlow.Outcome.Countdown,
                          build: (IspFix.() -> JSONObject)?) {
        // Removes any earlier tick, so only one countdown runs at a time.
        tick?.let(handler::removeCallbacks)
        val my = gen
        // The label comes from the ticket action with the same key, falling back to the raw action
        // name when it is missing or blank.
        val label = ticket?.actions?.firstOrNull { it.key == tap.action }?.label
            ?.ifBlank { null } ?: tap.action
        // Captured once at the start, so the resend waits for a fix taken after this point.
        val since = lastFixNanos
        var left = outcome.seconds
        val step = object : Runnable {
            override fun run() {
                // Stops silently after navigation; the next step is then never posted.
                if (my != gen) return
                val view = actionViews[tap.action]
                // At zero the label is restored and the original body is resent with autoUsed set,
                // so IspFlow.onFailure knows this try was automatic.
                if (left <= 0) {
                    tick = null
                    view?.text = label
                    send(tap.autoResend(), original, since, build)
                    return
                }
                // With seconds = 3, for example, the label reads (3), then (2), then (1), one
                // second apart; the send happens one second after (1), about three seconds after
                // the start.
                view?.text = "$label ($left)"
                left--
                handler.postDelayed(this, 1000)
            }
        }
        // tick is set before the first step, so reset or a manual tap can remove a step that has
        // not run yet.
        tick = step
        // The first step runs at once, so the count is visible without waiting a second.
        step.run()
    }

    // ------------------------------------------------------------------------ forms

    private fun renderForm(item: IspTicket, current: Form, message: String?) {
        // Any kind other than "close" is drawn as a revisit form.
        val close = current.kind == IspFlow.FORM_CLOSE
        val scroll = ui.contentScrollY()
        val page = ui.surface(if (close) "Tutup kunjungan" else "Kunjungan ulang", item.number)
        ui.navigation(null)
        ui.add(page, ui.button("‹  Kembali ke rincian", false) {
            // Leaving the form discards the draft and its photos, then shows the detail page; this
            // is ignored while busy.
            if (!busy) { dropForm(); render() }
        }.apply { gravity = Gravity.START or Gravity.CENTER_VERTICAL })
        message?.let { ui.add(page, notice(it), top = 12) }

        // Both stay null until the submit button and the help text are built at the bottom, so
        // refresh does nothing before then.
        var submit: TextView? = null
        var missing: TextView? = null
        fun refresh() {
            val button = submit ?: return
            val help = missing ?: return
            // Readiness for a close depends on the checklist, the photo count, the ONT serial and
            // pending photos. Readiness for a revisit depends on the reason and pending photos.
            val ready = if (close) IspFlow.closeReady(item, current.checked, current.photos.size, current.ont, current.preparing > 0)
                else IspFlow.revisitReady(current.reason, current.preparing > 0)
            // Submit is enabled only when the draft is ready and nothing is in flight.
            enable(button, ready && !busy)
            // A close lists every missing item on its own line. A revisit shows the
            // wait-for-photos hint while photos are being prepared, and otherwise the
            // reason-length hint until the draft is ready.
            help.text = if (close) IspFlow.closeMissing(item, current.checked, current.photos.size, current.ont, current.preparing > 0).joinToString("\n")
                else if (ready) "" else if (current.preparing > 0) "Tunggu foto selesai disiapkan." else "Tulis alasan minimal 5 huruf."
            // Empty help text is hidden, so it takes no space.
            help.visibility = if (help.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        val fields = ui.card()
        if (close) {
            ui.add(fields, ui.text("DAFTAR PERIKSA", 11f, ui.red, true))
            if (item.checklist.isEmpty()) ui.add(fields, ui.text("Tidak ada daftar periksa.", 13f, ui.muted), top = 6)
            item.checklist.forEach { option ->
                val box = CheckBox(activity).apply {
                    text = option.label; textSize = 14f; minHeight = ui.dp(48); setTextColor(ui.black)
                    // isChecked is set before the listener is attached, so restoring a saved tick
                    // does not fire refresh.
                    isChecked = option.key in current.checked
                    buttonTintList = ColorStateList.valueOf(ui.blue)
                    setOnCheckedChangeListener { _, value ->
                        if (value) current.checked.add(option.key) else current.checked.remove(option.key)
                        refresh()
                    }
                }
                ui.add(fields, box, top = 4)
            }
        } else {
            ui.add(fields, ui.text("ALASAN KUNJUNGAN ULANG", 11f, ui.red, true))
            ui.add(fields, ui.field("Alasan (minimal 5 huruf)", current.reason).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = 3
                // Each edit stores the text and then re-evaluates the submit state.
                addTextChangedListener(watch { current.reason = it; refresh() })
            }, top = 8)
        }
        ui.add(page, fields, top = 12)

        val photoPanel = ui.card()
        // A close shows the required photo range as minimum–maximum; a revisit shows only the
        // maximum.
        ui.add(photoPanel, ui.text(if (close) "FOTO (${IspFlow.photoMin(item)}–${IspFlow.photoMax(item)})"
            else "FOTO (opsional, maks ${IspFlow.photoMax(item)})", 11f, ui.red, true))
        val row = ui.row()
        current.photos.forEachIndexed { position, file ->
            val cell = ui.col()
            cell.addView(ImageView(activity).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
                setImageURI(Uri.fromFile(file))
                contentDescription = "Foto ${position + 1}"
            }, LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)))
            cell.addView(ui.text("Hapus", 12f, ui.red, true).apply {
                gravity = Gravity.CENTER; minHeight = ui.dp(40)
                contentDescription = "Hapus foto ${position + 1}"
                // Delete removes the file from the draft and from disk, then re-renders; it is
                // ignored while busy.
                ui.click(this) { if (!busy) { current.photos.remove(file); file.delete(); render() } }
            })
            row.addView(cell, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = ui.dp(8) })
        }
        if (row.childCount > 0)
            ui.add(photoPanel, HorizontalScrollView(activity).apply { addView(row) }, top = 10)
        if (current.preparing > 0) ui.add(photoPanel, ui.text("Menyiapkan foto…", 12f, ui.muted), top = 8)
        // Camera and gallery stay offered until the photos, including those still being
        // prepared, reach the maximum.
        if (current.photos.size + current.preparing < IspFlow.photoMax(item)) {
            val picks = ui.row()
            picks.addView(ui.button("Kamera", false) { pickPhoto(item, current, true) },
                LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = ui.dp(8) })
            picks.addView(ui.button("Galeri", false) { pickPhoto(item, current, false) },
                LinearLayout.LayoutParams(0, -2, 1f))
            ui.add(photoPanel, picks, top = 10)
        }
        ui.add(page, photoPanel, top = 12)

        if (close) {
            val optional = ui.card()
            ui.add(optional, ui.text("CATATAN (OPSIONAL)", 11f, ui.red, true))
            // Note and Rx are stored on every edit but do not affect readiness, so they have no
            // refresh call.
            ui.add(optional, ui.field("Catatan pekerjaan", current.note).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                addTextChangedListener(watch { current.note = it })
            }, top = 8)
            ui.add(optional, ui.field("Redaman Rx (dBm), mis. -19.5", current.rx).apply {
                // The numeric keyboard allows a sign and a decimal point, but the value is kept as
                // text.
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                    InputType.TYPE_NUMBER_FLAG_SIGNED
                addTextChangedListener(watch { current.rx = it })
            }, top = 8)
            if (IspFlow.showOntSn(item))
                // The label reflects IspFlow.ontSnRequired. Edits call refresh because closeReady
                // depends on the serial.
                ui.add(optional, ui.field(if (IspFlow.ontSnRequired(item)) "SN ONT baru (wajib)" else "SN ONT (opsional)", current.ont).apply {
                    addTextChangedListener(watch { current.ont = it; refresh() })
                }, top = 8)
            ui.add(page, optional, top = 12)
        }

        // The button goes through submitForm, which checks readiness again before doing anything.
        val send = ui.button("Kirim", true) { submitForm(item, current) }
        submit = send
        ui.add(page, send, top = 16)
        val help = ui.text("", 12f, ui.muted)
        missing = help
        ui.add(page, help, top = 6)
        if (busy) ui.add(page, spinner(), 36, 12)
        // Sets the first enabled state and help text once both views exist.
        refresh()
        ui.restoreContentScroll(scroll)
    }

    /**
     * Only afterTextChanged reports, and a null Editable is passed on as an empty string.
     */
    private fun watch(update: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(value: Editable?) { update(value?.toString().orEmpty()) }
    }

    // A picked photo joins the form only while that form is still open and below its maximum.
    private fun pickPhoto(item: IspTicket, current: Form, camera: Boolean) {
        // Ignored while busy.
        if (busy) return
        activity.pickEvidence(camera) { uris ->
            val file = uris.firstOrNull()?.path?.let(::File)
            if (file != null && form === current && current.photos.size < IspFlow.photoMax(item)) {
                current.photos.add(file)
            }
            // Re-renders even when no file came back, so the page reflects the current draft.
            render()
        }
    }

    /**
     * Reads the photos on a background thread as Base64 without line breaks, then on the UI thread
     * builds a body builder and hands it to send, which posts once a GPS fix arrives.
     */
    private fun submitForm(item: IspTicket, current: Form) {
        if (busy) return
        val close = current.kind == IspFlow.FORM_CLOSE
        // Readiness is checked again here, because a tap can land before refresh has disabled the
        // button.
        if (close && !IspFlow.closeReady(item, current.checked, current.photos.size, current.ont, current.preparing > 0)) return
        if (!close && !IspFlow.revisitReady(current.reason, current.preparing > 0)) return
        // A snapshot of the list, so a later deletion cannot change what the thread reads.
        val paths = current.photos.toList()
        val my = gen
        // busy is set and drawn before the thread starts, which blocks deletes, picks and back
        // taps while files are read.
        busy = true
        render()
        thread {
            val photos = runCatching {
                paths.map { Base64.encodeToString(it.readBytes(), Base64.NO_WRAP) }
            }
            activity.runOnUiThread {
                if (my != gen) return@runOnUiThread
                busy = false
                // If any file cannot be read, nothing is sent and the form shows a hint to replace
                // the photos.
                photos.onFailure { render("Foto tidak dapat dibaca. Hapus lalu ambil ulang."); return@runOnUiThread }
                val encoded = photos.getOrThrow()
                val checklist = item.checklist.map { it.key }
                val note = current.note.trim().takeIf(String::isNotBlank)
                val rx = current.rx.trim().takeIf(String::isNotBlank)
                val ont = current.ont.trim().takeIf(String::isNotBlank)
                val reason = current.reason
                // IspFlow returns a builder, not a body. send runs it with the fix as receiver and
                // merges its keys into the payload.
                val build: IspFix.() -> JSONObject = if (close) {
                    { IspTeknisiContract.closeBody(this, checklist, encoded, note, rx, ont) }
                } else { { IspTeknisiContract.revisitBody(this, reason, encoded) } }
                // busy is false again while send waits for the GPS fix; post sets it once the fix
                // arrives.
                render()
                // The base body is empty, so every field of the close or revisit comes from build.
                send(IspFlow.Tap(if (close) "tutup" else "kunjungan-ulang"), JSONObject(), build = build)
            }
        }
    }

}
