/*
 * Drives the Smart Hand pages on the main thread, while vault access, image encoding and draft
 * saving run on the single io thread. Each page change goes through reset, which bumps gen;
 * callbacks capture gen first and return once it differs, so an answer for a page the user left
 * neither redraws nor changes state. Queue changes go through withQueue, which reads the vault on
 * io, applies a change, saves it when asked and hands the result back to the UI thread. drain
 * sends one queued job at a time, drained picks the wait, reload and next send from its outcome,
 * and drainEpoch cuts off a drain loop the way gen cuts off a page; list has to run first because
 * it opens the vault.
 */
package id.fenrorel.app

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Smart Hand: the technician's FSM tickets, one ticket's work (depart, check-in with GPS and face,
 * photos, SOP checklist with typed evidence, BAST with the PIC's signature, submit) and the standby
 * duty card. Depart, check-in and submit go straight to the server; checklist, evidence (bukti) and
 * BAST go through the encrypted queue, which drains in order and again when the network returns.
 * Every asynchronous answer carries the `gen` of the page that asked and is dropped once it moved on.
 */
class FsmScreens(val activity: MainActivity, val ui: NativeUi, private val host: FsmHost) {
    /**
     * Incremented only by reset; compared by every asynchronous callback and handed to helper
     * objects so they can make the same check.
     */
    var gen = 0
        private set
    /**
     * The ticket on screen; null means the list page, which is how refreshShown and renderList
     * choose what to draw.
     */
    var detail: FsmDetail? = null
    var locating = false
    /**
     * Stops the running GPS request; reset calls it and restores the default, so each request is
     * stopped at most once.
     */
    var stopGps: () -> Unit = FsmStopGpsCallback
    var fix: IspFix? = null
    /** elapsedRealtime of [fix], so evidence only carries a location that is still fresh. */
    var fixAt = 0L
    /**
     * Read by the site card only when there is neither a fix nor a search in progress; cleared
     * when a different ticket opens.
     */
    var gpsGagal = false
    /**
     * True while a list page, mutation, photo or BAST save is in flight; callers return early
     * while it is set, and reset clears it.
     */
    var busy = false
    /**
     * Checklist state by step key: local ticks over the server's items. open rebuilds it, and the
     * checklist card prefers it to the server item.
     */
    val checks = mutableMapOf<String, FsmChecklistItem>()

    /**
     * elapsedRealtime before which drain will not start; set by drained on a Wait outcome, cleared
     * when the network returns.
     */
    var retryAt = 0L
    /**
     * Incremented by list, making any drain still in flight drop its result.
     */
    var drainEpoch = 0
    /**
     * A single thread, so vault reads and writes, photo encoding and draft saves run one at a time
     * in submission order.
     */
    val io: Executor = Executors.newSingleThreadExecutor()
    /**
     * The last queue read on io, set on the UI thread; the list and ticket pages show pending and
     * failed jobs from it.
     */
    var queueView: FsmQueue? = null
    /**
     * Set by drain so only one job is in flight; cleared when no job could be sent, and by list.
     */
    var draining = false
    var buktiOff = false

    /**
     * Opened by list under base, company and user, so each account has its own queue; being
     * lateinit, it must not be read before list runs.
     */
    private lateinit var vault: FsmQueueVault
    private var items = listOf<FsmTicket>()
    /**
     * page and total come from the last list answer; more is offered while fewer items than total
     * are held.
     */
    private var page = 1
    private var total = 0
    /**
     * The BAST form as last typed or saved; render refreshes it from bastSource before redrawing,
     * so typed values survive a redraw.
     */
    private var draft: FsmBastDraft? = null
    /**
     * Set by bast to read the current fields; render takes it once and clears it.
     */
    private var bastSource: (() -> FsmBastDraft)? = null
    /** A draft restored in a new process (MainActivity.resumeBioDraft), waiting for its ticket. */
    private var resumed: BioDraft? = null
    private val handler = Handler(Looper.getMainLooper())
    private var watching = false
    private val network = object : ConnectivityManager.NetworkCallback() {
        // On a newly available network the back-off wait is cleared and the queue drained, on the
        // main thread.
        override fun onAvailable(n: Network) { handler.post { retryAt = 0L; drain() } }
    }

    private fun reset() {
        // Bumping gen first invalidates every outstanding answer before the next page asks for its
        // own.
        gen++
        stopGps(); stopGps = FsmStopGpsCallback
        locating = false; busy = false; bastSource = null; resumed = null
    }

    private fun shown() = activity.current == TeknisiHub.FSM

    /**
     * No active network counts as offline; this refuses direct actions and pauses draining.
     */
    private fun offline() = activity.getSystemService(ConnectivityManager::class.java)?.activeNetwork == null

    /** A path the host refuses answers like a 403, so every caller has one way to fail. */
    private fun send(path: String, body: JSONObject?, done: (ApiReply) -> Unit) {
        // When the host refuses the path it returns null, and the caller gets a made-up 403 with
        // kode FORBIDDEN, handled like a server refusal.
        if (host.fsmRequest(path, body, done) == null) done(ApiReply(403, JSONObject().put("kode", "FORBIDDEN"), "FORBIDDEN"))
    }

    // ------------------------------------------------------------------ list

    fun list() {
        reset()
        // drainEpoch++ cuts off any drain begun before, and draining=false lets a new one start
        // against the fresh vault.
        detail = null; page = 1; draining = false; drainEpoch++
        vault = FsmQueueStore(activity, "${activity.base}|${activity.companyId()}|${activity.userId()}").vault
        // Registered once per FsmScreens and unregistered when the activity is destroyed; if
        // registering throws, watching stays false and the next list tries again.
        if (!watching) watching = runCatching {
            val connectivity = activity.getSystemService(ConnectivityManager::class.java)
            connectivity.registerDefaultNetworkCallback(network)
            activity.lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) connectivity.unregisterNetworkCallback(network) })
        }.isSuccess
        ui.loading("Smart Hand")
        load(1)
    }

    private fun load(next: Int) {
        val my = gen
        send(FsmContract.listPath(next), null) { r ->
            if (my != gen) return@send
            busy = false
            // A failed reply, or one FsmContract.page cannot parse, shows an error with a retry
            // and leaves items unchanged.
            val parsed = r.takeIf { it.success }?.let { runCatching { FsmContract.page(it.json) }.getOrNull() }
                ?: return@send ui.error("Smart Hand", FsmContract.error(r.status, r.json, "Daftar tiket belum dapat dimuat."), ListRetry(this))
            // Page 1 replaces the list; later pages append.
            items = if (next == 1) parsed.items else items + parsed.items
            page = parsed.page; total = parsed.total
            renderList()
            // After each page the queue is read without change, then drained and the page redrawn
            // with queueView set.
            withQueue({ false }) { drain(); refreshShown() }
        }
    }

    fun renderList() {
        // Draws only while the FSM page is current and no ticket is open, so a late list answer
        // does not cover a ticket.
        if (!shown() || detail != null) return
        val body = ui.surface("Smart Hand", activity.companyName(), true)
        ui.navigation(null)
        dutyCard(body)
        queueView?.takeIf { !it.isEmpty() }?.let { q ->
            val card = ui.card()
            // E.g. three jobs with one failed read "3 aksi menunggu dikirim • 1 gagal"; with none
            // failed the suffix is left off.
            ui.add(card, ui.text("${q.jobs.size} aksi menunggu dikirim" + q.jobs.count { it.failed }.let { if (it > 0) " • $it gagal" else "" }, 14f, ui.black, true))
            if (offline()) ui.add(card, ui.text("Tidak ada koneksi. Aksi dikirim saat internet kembali.", 12f, ui.muted), top = 4)
            ui.add(card, ui.button("Lihat antrean", false) { queueSheet(q) }, top = 10)
            ui.add(body, card, top = 12)
        }
        if (items.isEmpty()) ui.add(body, ui.text("Belum ada tiket untuk Anda.", 14f, ui.muted), top = 16)
        FsmTampil.urut(items).forEach { t ->
            val card = ui.card()
            ui.add(card, ui.text(FsmTampil.judulKartu(t), 16f, ui.black, true))
            ui.add(card, ui.text(listOf(t.number, t.statusLabel, FsmTampil.prioritas(t)).filter(String::isNotBlank).joinToString(" • "), 12f, ui.muted), top = 4)
            FsmTampil.alamatKartu(t)?.let { ui.add(card, ui.text(it, 13f, ui.muted), top = 4) }
            FsmTampil.sisaSla(t.slaRemainingSeconds)?.let { ui.add(card, ui.text(it, 12f, if (FsmTampil.slaKritis(t.slaRemainingSeconds)) ui.red else ui.muted, true), top = 6) }
            ui.click(card, OpenAction(this, t.id))
            ui.add(body, card, top = 12)
        }
        // busy keeps a second tap from loading the same next page twice; load clears it when the
        // answer arrives.
        if (items.size < total) ui.add(body, ui.button("Muat lebih banyak", false) { if (!busy) { busy = true; load(page + 1) } }, top = 12)
        ui.add(body, ui.button("Muat ulang", false, ListRefresh(this)), top = 12)
    }

    /** Standby (Siaga): while on, the phone's position goes to the dispatcher through TaskLocationSession. */
    private fun dutyCard(body: LinearLayout) {
        if (!activity.fsmDutyEligible()) return
        val duty = TaskLocationSession.duty
        // Standby is keyed by base, company and user, so another account's duty shows as off here.
        val on = duty.activeFor(TaskLocationSession.dutyKey(activity.base, activity.companyId(), activity.userId()))
        val card = ui.card()
        ui.add(card, ui.text(FsmDuty.TITLE, 15f, ui.black, true))
        ui.add(card, ui.text(if (on) duty.status else FsmDuty.OFF, 13f, if (on) ui.blue else ui.muted), top = 4)
        ui.add(card, ui.text(FsmDuty.EXPLAIN, 12f, ui.muted), top = 6)
        // The listener and both buttons carry this page's gen.
        TaskLocationSession.dutyListener = FsmScreensDutyCard(gen, this)
        ui.add(card, if (on) ui.button("Matikan Siaga", false) { TaskLocationSession.dutyStop(); FsmScreensDutyRender(gen, this)() }
            else ui.button("Aktifkan Siaga", true, FsmScreensDutyOn(gen, this)), top = 10)
        ui.add(body, card, top = 4)
    }

    private fun queueSheet(q: FsmQueue) {
        val box = ui.col().apply { setPadding(ui.dp(22), ui.dp(8), ui.dp(22), 0) }
        val dialog = AlertDialog.Builder(activity).setTitle("Antrean kirim").setView(box).setNegativeButton("Tutup", null).create()
        q.jobs.forEach { job ->
            ui.add(box, ui.text("${job.label.ifBlank { job.action }} • tiket ${job.ticketId}", 14f, ui.black, true), top = 10)
            ui.add(box, ui.text(job.error ?: if (job.failed) "Gagal" else "Menunggu dikirim", 12f, if (job.failed) ui.red else ui.muted), top = 2)
            if (job.failed) {
                val row = ui.row()
                row.addView(ui.button("Kirim ulang", false, QueueSheetAction(dialog, this, job)), LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = ui.dp(8) })
                row.addView(ui.button("Buang", false, FsmDismissAndDiscard(dialog, this, job)), LinearLayout.LayoutParams(0, -2, 1f))
                ui.add(box, row, top = 6)
            }
        }
        activity.showAppDialog(dialog)
    }

    // ---------------------------------------------------------------- ticket

    fun open(id: Long) {
        // Reopening the same ticket keeps detail, fix and draft on screen during the new read;
        // another ticket clears them and shows loading.
        val same = detail?.ticket?.id == id
        reset()
        if (!same) { detail = null; fix = null; gpsGagal = false; draft = null; ui.loading("Rincian tiket") }
        val my = gen
        send(FsmContract.ticketPath(id), null) { r ->
            if (my != gen) return@send
            val d = r.takeIf { it.success }?.let { runCatching { FsmContract.detail(it.json) }.getOrNull() }
                ?: return@send ui.error("Rincian tiket", FsmContract.error(r.status, r.json, "Tiket belum dapat dimuat."), OpenRetry(this, id))
            detail = d
            // Rebuilt from the server's checklist, dropping local ticks not yet saved.
            checks.clear(); d.kerja?.checklist?.forEach { checks[it.key] = it }
            // A resumed draft is consumed once: its ticks overlay the server's, and its kind
            // restarts the photo flow with the saved shots instead of the camera.
            val r = resumed.also { resumed = null }
            r?.checks?.forEach { (key, on) -> checks[key]?.let { checks[key] = it.copy(selesai = on) } }
            render()
            // Only shots still restorable from the capture cache are passed; an empty list makes
            // photo end without sending.
            r?.kind?.let { photo(id, it, checks[r.langkah], CaptureRestore.restorable(CaptureRestore.dir(activity.cacheDir), r.pending).map(Uri::fromFile), FsmScreensApplyResume(r.langkah, this)) }
            val v = vault
            // A stored BAST draft is read on io only when none is held, and applied only if the
            // page has not moved on.
            if (draft == null) io.execute {
                val saved = runCatching { v.draft(id) }.getOrNull()
                activity.runOnUiThread { if (my == gen && saved != null) { draft = saved; render() } }
            }
        }
    }

    /** Opens the ticket of a draft saved before the camera opened, with its checks; its shot is then sent. */
    fun resume(draft: BioDraft) { open(draft.id); resumed = draft }

    fun refreshShown() = if (detail != null) render() else renderList()

    fun render() {
        val d = detail ?: return
        if (!shown()) return
        // Typed BAST values become the draft before the form is rebuilt; clearing bastSource lets
        // bast register a fresh one.
        bastSource?.let { draft = it() }
        bastSource = null
        val t = d.ticket
        // The scroll position is restored after the rebuild, so a redraw after an answer keeps the
        // user's place.
        val scroll = ui.contentScrollY()
        val body = ui.surface(t.number.ifBlank { "Tiket" }, t.statusLabel)
        ui.navigation(null)
        ui.add(body, ui.button("‹  Kembali ke daftar", false) { if (!busy) { detail = null; list() } })

        val head = ui.card()
        ui.add(head, ui.text(t.title.ifBlank { FsmTampil.judulKartu(t) }, 18f, ui.black, true))
        if (t.description.isNotBlank()) ui.add(head, ui.text(t.description, 13f, ui.muted), top = 6)
        val step = FsmTampil.tahap(d)
        // Steps before the current one get ✓ and the current one ●; with step 1, the first reads
        // "✓ …" and the second "● …".
        ui.add(head, ui.text(FsmTampil.TAHAP.mapIndexed { i, s -> if (i < step) "✓ $s" else if (i == step) "● $s" else s }.joinToString("  ›  "), 12f, ui.blue, true), top = 10)
        FsmBukti.slaText(t.slaRemainingSeconds)?.let { ui.add(head, ui.text(it, 12f, if (FsmTampil.slaKritis(t.slaRemainingSeconds)) ui.red else ui.muted, true), top = 6) }
        FsmTampil.alasanRevisi(d)?.let { ui.add(head, ui.text("Alasan revisi: $it", 13f, ui.red), top = 8) }
        ui.add(body, head, top = 12)

        siteCard(body, d)
        queueCard(body, t.id)
        primary(body, d)
        if (FsmContract.canUpload(d)) photos(body, d)
        if (d.showChecklist) checklist(body, d)
        if (FsmContract.canBast(d)) bast(body, d)
        ui.add(body, ui.button("Muat ulang", false) { if (!busy) open(t.id) }, top = 14)
        ui.restoreContentScroll(scroll)
    }

    private fun siteCard(body: LinearLayout, d: FsmDetail) {
        val site = d.site ?: return
        val card = ui.card()
        ui.add(card, ui.text("GERAI", 11f, ui.red, true))
        ui.add(card, ui.text(listOf(site.code, site.name).filter(String::isNotBlank).joinToString(" • "), 16f, ui.black, true), top = 6)
        ui.add(card, ui.text(listOf(site.address, site.city).filter(String::isNotBlank).joinToString(", "), 13f, ui.muted), top = 4)
        if (site.picName.isNotBlank()) ui.add(card, ui.text("PIC: ${site.picName} ${site.picPhone}".trim(), 13f, ui.black), top = 6)
        val links = ui.row()
        FsmBukti.dialUri(site.picPhone)?.let { uri -> links.addView(ui.button("Telepon PIC", false) { external(Intent(Intent.ACTION_DIAL, Uri.parse(uri))) }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = ui.dp(8) }) }
        FsmBukti.navigationUri(site)?.let { uri -> links.addView(ui.button("Navigasi", false) { external(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }, LinearLayout.LayoutParams(0, -2, 1f)) }
        if (links.childCount > 0) ui.add(card, links, top = 10)
        // A search in progress comes first, then a fix (with the distance, or a note that the site
        // has no location), then a failed attempt, else not yet checked.
        ui.add(card, ui.text(when {
            locating -> "Mencari lokasi…"
            fix != null -> FsmContract.distanceText(fix!!, site) ?: "Lokasi gerai belum ditetapkan."
            gpsGagal -> "Lokasi belum didapat."
            else -> "Jarak ke gerai belum dicek."
        }, 13f, if (fix?.let { FsmContract.outsideRadius(it, site) } == true) ui.red else ui.muted), top = 10)
        if (!locating) ui.add(card, ui.button("Cek jarak", false, LocateAction(gen, this)), top = 8)
        ui.add(body, card, top = 12)
    }

    private fun external(intent: Intent) = runCatching { activity.startActivity(intent) }
        .onFailure { ui.message("Belum dapat dibuka", "Aplikasi untuk tautan ini belum tersedia di perangkat.") }

    private fun queueCard(body: LinearLayout, id: Long) {
        val q = queueView ?: return
        val jobs = q.forTicket(id).takeIf { it.isNotEmpty() } ?: return
        val card = ui.card()
        ui.add(card, ui.text("ANTREAN KIRIM", 11f, ui.red, true))
        // The pending line shows only while jobs for this ticket wait; each failed job gets its
        // own resend and discard buttons.
        if (q.pending(id) > 0) ui.add(card, ui.text("${q.pending(id)} aksi menunggu dikirim" + if (offline()) " • tidak ada koneksi" else "", 13f, ui.black, true), top = 6)
        q.failed(id).forEach { job ->
            ui.add(card, ui.text("${job.label.ifBlank { job.action }}: ${job.error ?: "gagal"}", 13f, ui.red), top = 8)
            val row = ui.row()
            row.addView(ui.button("Kirim ulang", false) { withQueue(QueueCardRetry(job), QueueCardRetryDone(this)) }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = ui.dp(8) })
            row.addView(ui.button("Buang", false, QueueCardDiscardAction(this, job)), LinearLayout.LayoutParams(0, -2, 1f))
            ui.add(card, row, top = 6)
        }
        if (jobs.isNotEmpty()) ui.add(body, card, top = 12)
    }

    private fun primary(body: LinearLayout, d: FsmDetail) {
        val card = ui.card()
        val t = d.ticket
        // FsmContract.step picks the one primary action or status; an unknown step shows the
        // ticket's status label.
        when (FsmContract.step(d)) {
            "depart" -> ui.add(card, ui.button("Berangkat ke gerai", true, PrimaryBarDepart(this, t)))
            "checkin" -> ui.add(card, ui.button("Check-in di gerai", true) { checkin(t.id) })
            "submit" -> ui.add(card, ui.button("Kirim untuk verifikasi", true) { mutate(t.id, "submit", JSONObject()) })
            "wait" -> ui.add(card, ui.text("Check-in menunggu persetujuan.", 14f, ui.black, true))
            "verification" -> ui.add(card, ui.text("Menunggu verifikasi Service Desk.", 14f, ui.black, true))
            "done" -> ui.add(card, ui.text("Tiket selesai.", 14f, ui.black, true))
            else -> ui.add(card, ui.text(t.statusLabel, 14f, ui.black, true))
        }
        FsmTampil.lengkapi(d.kerja?.kurang.orEmpty())?.let { ui.add(card, ui.text(it, 12f, ui.muted), top = 8) }
        if (busy || locating) ui.add(card, ui.text(if (locating) "Mencari lokasi…" else "Mengirim…", 12f, ui.muted), top = 8)
        ui.add(body, card, top = 12)
    }

    fun mutate(id: Long, action: String, body: JSONObject) {
        // One mutation at a time and none offline: unlike checklist, evidence and BAST, these
        // actions are never queued.
        if (busy) return
        if (offline()) return ui.message("Tidak tersambung", FsmContract.OFFLINE)
        busy = true
        // Redrawn so the card shows "Mengirim…" while busy.
        render()
        val my = gen
        send(FsmContract.actionPath(id, action), body) { r ->
            if (my != gen) return@send
            busy = false
            // Success reloads the ticket, since its step has changed; a failed submit gets a
            // message built with the current detail.
            if (r.success) return@send open(id)
            render()
            ui.message("Belum berhasil", if (action == "submit") FsmContract.submitError(r.status, r.json, detail) else FsmContract.error(r.status, r.json))
        }
    }

    /** Face frames first when the company's check-in plan asks for them, then a fresh GPS fix. */
    private fun checkin(id: Long) {
        // A second tap during a send or a search is ignored.
        if (busy || locating) return
        val my = gen
        val locate = { frames: List<String> ->
            activity.requestTaskLocation {
                if (my == gen) {
                    locating = true
                    render()
                    val result = FsmScreensCheckinResult(this, my, id, frames)
                    // The fix runs only after the location request and only if the page has not
                    // moved on; its stop function replaces stopGps so reset can end it.
                    stopGps = IspGps.fix(activity) { f, err -> result(f, err) }
                }
            }
        }
        // Without a selfie in the company's plan the fix starts at once with no frames; with one,
        // a null frame result only redraws.
        if (!FsmTampil.rencanaCheckin(activity.fsmMeta).pakaiSwafoto) return locate(emptyList())
        host.fsmFaceCapture({ if (my == gen) render() }) { frames -> if (my == gen) frames?.let(locate) ?: render() }
    }

    fun sendCheckin(id: Long, fix: IspFix, frames: List<String>) {
        // Building the body may throw when the plan's rules are not met; the message is shown and
        // nothing is sent.
        val body = runCatching { FsmContract.checkinBodyRencana(fix, frames, FsmTampil.rencanaCheckin(activity.fsmMeta)) }
            .getOrElse { render(); return ui.message("Check-in belum dapat dikirim", it.message ?: "Coba lagi.") }
        mutate(id, "checkin", body)
    }

    // ---------------------------------------------------------------- photos

    private fun photos(body: LinearLayout, d: FsmDetail) {
        val card = ui.card()
        ui.add(card, ui.text("FOTO BUKTI", 11f, ui.red, true))
        FsmContract.PHOTO_KINDS.forEach { (kind, label) ->
            ui.add(card, ui.text("$label: ${d.photoCount(kind)} foto", 13f, ui.black), top = 10)
            ui.add(card, ui.button(label, false) { photo(d.ticket.id, kind, null) }, top = 6)
        }
        ui.add(body, card, top = 12)
    }

    /**
     * A camera shot, shrunk and sent as evidence with the fix when it is fresh; a checklist photo also marks its step.
     * A shot [restored] from a draft is sent without opening the camera.
     */
    private fun photo(id: Long, kind: String, item: FsmChecklistItem?, restored: List<Uri>? = null,
        done: (Long) -> Unit = item?.let { i -> FsmScreensChecklistEvidence(this, i) } ?: PhotoCardDoneNoop) {
        if (busy) return
        val my = gen
        // Gets the picked or restored shots; only the first is used, and all are discarded after
        // reading.
        val shot = pickEvidence@{ uris: List<Uri> ->
            val uri = uris.firstOrNull()
            // No shot, or a page that has moved on: every input is discarded and nothing is sent.
            if (uri == null || my != gen) return@pickEvidence uris.forEach(activity::discardEvidenceInput)
            busy = true
            render()
            // The fix and its age are read on the main thread before the handoff, so a fix taken
            // 90 s earlier goes out with age 90000.
            val at = fix; val age = SystemClock.elapsedRealtime() - fixAt
            io.execute {
                val payload = runCatching {
                    val bytes = activity.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    FsmContract.evidenceBody(kind, jpeg(bytes), FsmBukti.evidenceMeta(at, age, Instant.now().toString(), item?.key))
                }
                // Inputs are discarded whether or not encoding succeeded.
                uris.forEach(activity::discardEvidenceInput)
                activity.runOnUiThread {
                    if (my != gen) return@runOnUiThread
                    payload.onSuccess { send(FsmContract.actionPath(id, "evidence"), it, FsmScreensAttachCall(this, my, done, kind, id)) }
                        .onFailure { busy = false; render(); ui.message("Foto belum dapat dipakai", it.message ?: "Ambil ulang foto.") }
                }
            }
        }
        // A restored shot skips the camera; otherwise a draft with the current ticks is saved
        // before the camera opens, for resume in a new process.
        if (restored != null) shot(restored)
        else activity.pickEvidence(true, BioDraft(activity.companyId(), activity.userId(), BioDraft.FSM, id, kind = kind, langkah = item?.key,
            checks = checks.mapValues { it.value.selesai }, savedAt = System.currentTimeMillis()), shot)
    }

    private fun jpeg(bytes: ByteArray): String {
        val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalArgumentException("Foto tidak terbaca.")
        // Scaled to IspFlow.scaledSize before JPEG compression; the result becomes a data URI with
        // base64 and no line breaks.
        val (w, h) = IspFlow.scaledSize(raw.width, raw.height)
        val out = ByteArrayOutputStream()
        Bitmap.createScaledBitmap(raw, w, h, true).compress(Bitmap.CompressFormat.JPEG, IspFlow.PHOTO_QUALITY, out)
        return "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    // ------------------------------------------------------------- checklist

    private fun checklist(body: LinearLayout, d: FsmDetail) {
        val kerja = d.kerja ?: return
        val id = d.ticket.id
        // Boxes are shown to everyone but enabled only when FsmContract allows filling.
        val editable = FsmContract.canFillChecklist(d)
        val card = ui.card()
        ui.add(card, ui.text("CHECKLIST SOP • ${kerja.jenisLabel}".trimEnd(' ', '•'), 11f, ui.red, true))
        val bar = FrameLayout(activity).apply { background = ui.shape(0xFFE8EDF2.toInt(), 4) }
        val fill = View(activity).apply { background = ui.shape(ui.blue, 4) }
        bar.addView(fill, FrameLayout.LayoutParams(0, -1))
        val count = ui.text("", 12f, ui.muted)
        // The fill needs the bar's measured width: the listener redraws when the width changes,
        // and the call below draws at once with the width known now, 0 before layout.
        bar.addOnLayoutChangeListener(FsmScreensLayoutListener(bar, kerja, count, fill, this))
        ui.add(card, bar, 8, top = 10)
        ui.add(card, count, top = 4)
        progress(bar, kerja, count, fill, bar.width)
        val showBukti = FsmBukti.visible(d, buktiOff)
        kerja.checklist.forEach { base ->
            val item = checks[base.key] ?: base
            ui.add(card, CheckBox(activity).apply {
                text = item.label + if (item.wajib) " (wajib)" else ""
                isChecked = item.selesai; isEnabled = editable; minHeight = ui.dp(44); setTextColor(ui.black)
                // A tick updates checks and the bar only; nothing is sent until "Simpan
                // checklist".
                setOnCheckedChangeListener { _, on -> checks[item.key] = (checks[item.key] ?: item).copy(selesai = on); progress(bar, kerja, count, fill, bar.width) }
            }, top = 8)
            if (item.foto && editable) ui.add(card, ui.button(if (item.evidenceId != null) "Foto langkah ✓" else "Foto langkah", false) { photo(id, "checklist", item) }, top = 4)
            if (showBukti) FsmBukti.jenisIsian(d, item.key).forEach { jenis ->
                val label = FsmBukti.label(jenis) + if (FsmBukti.wajib(d, item.key, jenis)) " (wajib)" else ""
                ui.add(card, ui.text("$label: " + (FsmBukti.isianFor(d, item.key, jenis)?.nilai?.ifBlank { "terisi" } ?: "belum diisi"), 12f, ui.muted), top = 4)
                if (FsmBukti.canSave(d)) ui.add(card, ui.button("Isi ${FsmBukti.label(jenis)}", false) { bukti(id, item, jenis) }, top = 4)
            }
        }
        if (showBukti) FsmBukti.kurang(d).takeIf { it.isNotEmpty() }?.let { missing ->
            ui.add(card, ui.text("Bukti wajib belum ada: " + missing.joinToString(", ", transform = FsmScreensChecklistLabel(d)), 12f, ui.red), top = 10)
        }
        if (editable) ui.add(card, ui.button("Simpan checklist", true) {
            // The whole checklist, with local ticks, goes as one queued job.
            enqueue(listOf(FsmJob(FsmQueue.newId(), id, "checklist", FsmContract.checklistBody(kerja.checklist.map { checks[it.key] ?: it }),
                label = "Checklist SOP", createdAt = System.currentTimeMillis())))
        }, top = 12)
        ui.add(body, card, top = 12)
    }

    private fun progress(bar: FrameLayout, kerja: FsmKerja, count: TextView, fill: View, width: Int) {
        val (done, all) = FsmTampil.progres(kerja.checklist.map { checks[it.key] ?: it })
        count.text = "$done dari $all langkah selesai"
        // Integer division: 3 of 8 done on a 400 px bar gives a 150 px fill, and an empty
        // checklist gives 0 instead of dividing by zero; posted so the width applies after the
        // current layout pass.
        bar.post { fill.layoutParams = fill.layoutParams.apply { this.width = if (all == 0) 0 else width * done / all } }
    }

    fun layoutChange(layout: FrameLayout, kerja: FsmKerja, text: TextView, anchor: View, view: View?, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        // Only a change of width redraws, so a move or a height change does not loop.
        if (r - l != or - ol) progress(layout, kerja, text, anchor, r - l)
    }

    private fun bukti(id: Long, item: FsmChecklistItem, jenis: String) {
        val label = "${FsmBukti.label(jenis)} • ${item.label}"
        // GPS evidence has its own flow instead of a text field.
        if (jenis == FsmBukti.GPS) return EditBuktiAction(this, gen, id, label, item.key, jenis)()
        val input = ui.field(FsmBukti.label(jenis), detail?.let { FsmBukti.isianFor(it, item.key, jenis)?.nilai }.orEmpty())
        activity.showAppDialog(AlertDialog.Builder(activity).setTitle(label).setView(input)
            .setPositiveButton("Simpan", FsmScreensDialogConfirm(this, id, item.key, label, jenis, input)).setNegativeButton("Batal", null).create())
    }

    /** The typed evidence dialog's answer: [jenis] is the kind of evidence, [key] the checklist step. */
    fun dialogConfirm(id: Long, key: String, label: String, jenis: String, input: EditText, dialog: DialogInterface?, which: Int) {
        // Only the Simpan button acts; a rejected value shows a message and the dialog stays open.
        if (which != DialogInterface.BUTTON_POSITIVE) return
        val body = runCatching { FsmBukti.body(key, jenis, input.text.toString()) }
            .getOrElse { return ui.message("Bukti belum dapat disimpan", it.message ?: "Periksa isian.") }
        dialog?.dismiss()
        enqueue(listOf(FsmJob(FsmQueue.newId(), id, "bukti", body, label = label, createdAt = System.currentTimeMillis())))
    }

    // ------------------------------------------------------------------ BAST

    private fun bast(body: LinearLayout, d: FsmDetail) {
        val card = ui.card()
        ui.add(card, ui.text("BAST & TTD PIC", 11f, ui.red, true))
        d.bast?.let { ui.add(card, ui.text("Tersimpan: ${it.reference.ifBlank { "BAST" }} • ${it.signerName} • S/N ${it.snOld} → ${it.snNew}", 13f, ui.black), top = 6) }
        // Form values come from the held draft, else from the stored BAST, else empty.
        val saved = draft ?: d.bast?.let { FsmBastDraft(it.snOld, it.snNew, it.signerName, csat = it.csatScore, actionTakenEn = d.ticket.actionTakenEn) } ?: FsmBastDraft()
        fun field(hint: String, value: String) = ui.field(hint, value).also { ui.add(card, it, top = 8) }
        val snOld = field("S/N lama", saved.snOld)
        val snNew = field("S/N baru", saved.snNew)
        val signer = field("Nama PIC penandatangan", saved.signerName)
        val role = field("Jabatan PIC", saved.signerRole)
        val act = field("Tindakan (bahasa Inggris)", saved.actionTakenEn)
        // The star score shared by the star clicks, the paint and the draft source; 0 means none
        // picked.
        val nilai = Ref.IntRef().apply { element = saved.csat ?: 0 }
        val stars = (0 until 5).map { ui.text("★", 30f, ui.muted).apply { contentDescription = "Bintang ${it + 1}"; setPadding(0, 0, ui.dp(8), 0) } }
        val starLabel = ui.text("", 12f, ui.muted)
        val starRow = ui.row()
        stars.forEachIndexed { i, s -> ui.click(s, FsmStarPick(nilai, i, stars, starLabel, this)); starRow.addView(s) }
        ui.add(card, starRow, top = 10)
        ui.add(card, starLabel)
        renderBastPaint(stars, starLabel, nilai, this)
        val komentar = field("Komentar PIC", saved.csatComment)
        val uji = CheckBox(activity).apply { text = "PIC sudah menguji fungsi perangkat"; isChecked = saved.ujiFungsi; setTextColor(ui.black) }
        ui.add(card, uji, top = 8)
        if (FsmBukti.ttdPicKurang(d)) ui.add(card, ui.text("Tanda tangan PIC wajib sebelum tiket dikirim.", 12f, ui.red), top = 8)
        val pad = FsmSignatureView(activity)
        ui.add(card, ui.text("Tanda tangan PIC", 13f, ui.black, true), top = 10)
        ui.add(card, pad, 180, top = 6)
        ui.add(card, ui.button("Hapus tanda tangan", false, FsmClearPad(pad)), top = 6)
        val source = FsmBastDraftSource(snOld, snNew, signer, role, act, nilai, komentar, uji)
        // Registered so render can keep the typed values as the draft before redrawing.
        bastSource = source
        ui.add(card, ui.button("Simpan BAST", true) { saveBast(d, source(), pad) }, top = 12)
        ui.add(body, card, top = 12)
    }

    private fun saveBast(d: FsmDetail, now: FsmBastDraft, pad: FsmSignatureView) {
        if (busy) return
        // Missing fields or signature stop the save with a list of what is missing; a null
        // snapshot stops it without a message.
        FsmBukti.bastKurang(d, now, pad.signed).takeIf { it.isNotEmpty() }?.let { return ui.message("BAST belum lengkap", "Lengkapi: " + it.joinToString(", ")) }
        val bitmap = pad.snapshot() ?: return
        // Kept before the io work, so a redraw in between still shows what was typed.
        draft = now
        busy = true
        io.execute(FsmScreensSaveRunnable(this, bitmap, gen, d.ticket.id, d, now, d.ticket.id))
    }

    /**
     * Runs on [io]: the signature goes first as evidence, and the PIC's TTD evidence and the BAST
     * name it by its queue reference until the server gives it a number. The draft is kept for the
     * ticket until the BAST job is done.
     */
    fun runSave(bitmap: Bitmap, gen: Int, id: Long, detail: FsmDetail, draft: FsmBastDraft, ticketId: Long?) {
        val sign = FsmQueue.newId()
        // The signature job's reference lets the TTD and BAST bodies name it before the server has
        // numbered it; both are listed after it.
        val ref = FsmQueue.refOf(sign)
        val now = System.currentTimeMillis()
        val jobs = runCatching {
            listOfNotNull(
                FsmJob(sign, id, "evidence", FsmContract.evidenceBody("signature", FsmSignature.encode(bitmap)), ref, "Tanda tangan PIC", now),
                FsmJob(FsmQueue.newId(), id, "bukti", FsmBukti.ttdBodyRef(FsmBukti.ttdLangkah(detail), ref), label = "TTD PIC", createdAt = now)
                    .takeIf { FsmBukti.ttdPerluIsian(detail) },
                FsmJob(FsmQueue.newId(), id, "bast", FsmBukti.bastBody(detail, draft, ref), label = "BAST", createdAt = now),
            )
        }
        // The draft is saved even when building the jobs failed, and a failed save is ignored.
        ticketId?.let { runCatching { vault.saveDraft(it, draft) } }
        activity.runOnUiThread {
            // busy is cleared only on the same page, yet built jobs are enqueued regardless of
            // gen, so they are not lost.
            if (gen == this.gen) busy = false
            jobs.onSuccess { enqueue(it) }.onFailure { if (gen == this.gen) { render(); ui.message("BAST belum dapat disimpan", it.message ?: "Coba lagi.") } }
        }
    }

    // ----------------------------------------------------------------- queue

    /** Reads the queue, applies [change] and keeps it when that says so; [done] runs on the UI thread. */
    fun withQueue(change: (FsmQueue) -> Boolean, done: (Boolean) -> Unit) {
        val v = vault
        io.execute {
            // An unreadable vault counts as an empty queue.
            val q = runCatching { v.queue() }.getOrElse { FsmQueue() }
            // Saved only when change returns true; a throw from change or from the save yields
            // false, and queueView still takes the changed in-memory queue.
            val ok = runCatching { change(q) && run { v.saveQueue(q); true } }.getOrDefault(false)
            activity.runOnUiThread { queueView = q; done(ok) }
        }
    }

    fun enqueue(jobs: List<FsmJob>) = withQueue(EnqueueAdd(jobs)) { ok ->
        if (!ok) ui.message("Antrean penuh", "Kirim atau buang aksi yang tertunda dulu.")
        // Whatever the outcome, the page is refreshed and a drain attempted.
        EnqueueRefresh(this)()
        drain()
    }

    /** Sends the first job that is ready; each answer sends the next, offline waits for the network. */
    fun drain() {
        // No start while a job is in flight, during a back-off wait, or offline; the network
        // callback restarts it.
        if (draining || SystemClock.elapsedRealtime() < retryAt || offline()) return
        draining = true
        val epoch = drainEpoch
        val v = vault
        io.execute {
            val q = runCatching { v.queue() }.getOrElse { FsmQueue() }
            val job = q.next()
            val body = job?.let { runCatching { q.bodyFor(it) }.getOrNull() }
            activity.runOnUiThread {
                // A list call since this drain began has bumped drainEpoch; the stale result is
                // dropped and draining left to the new run.
                if (epoch != drainEpoch) return@runOnUiThread
                queueView = q
                // draining stays true only when a request went out; its answer comes back through
                // FsmScreensDrainCall, and no job, a body that cannot be built or a refused path
                // ends the loop.
                if (job == null || body == null || host.fsmRequest(FsmContract.actionPath(job.ticketId, job.action), body, FsmScreensDrainCall(epoch, this, job, v)) == null) draining = false
            }
        }
    }

    fun drained(job: FsmJob, out: FsmQueue.Outcome?, r: ApiReply, gone: Boolean) {
        if (out is FsmQueue.Outcome.Wait) {
            // 15 s per attempt, capped at 5 minutes: attempt 2 waits 30 s, attempt 25 would wait
            // 375 s and is held to 300 s.
            val wait = (15_000L * out.job.attempts).coerceAtMost(300_000L)
            retryAt = SystemClock.elapsedRealtime() + wait
            // retryAt blocks earlier drains; the delayed call tries again once it has passed.
            handler.postDelayed({ drain() }, wait)
        }
        // A ticket whose queued work is all in is read again, so the page shows what the server now holds.
        if (out is FsmQueue.Outcome.Done && detail?.ticket?.id == job.ticketId && queueView?.forTicket(job.ticketId)?.isEmpty() == true) open(job.ticketId)
        else refreshShown()
        // Any outcome but Wait moves straight on to the next job.
        if (out !is FsmQueue.Outcome.Wait) drain()
    }

    companion object {
        fun renderBastPaint(stars: List<TextView>, label: TextView, nilai: Ref.IntRef, screens: FsmScreens) {
            // Stars below the score are gold, so a score of 3 colours the first three.
            stars.forEachIndexed { i, star -> star.setTextColor(if (i < nilai.element) screens.ui.gold else screens.ui.muted) }
            // When labelBintang gives an empty string for the score, the prompt to tap a star
            // shows instead.
            label.text = FsmTampil.labelBintang(nilai.element).ifEmpty { "Ketuk bintang untuk menilai kepuasan PIC" }
        }
    }
}
