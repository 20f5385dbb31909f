/*
 * Builds the task pages on one screen and moves between them: open sets the team flag, date and an
 * optional task to focus and loads the day list, from which calendar, detail, forms, copy day,
 * performance and track pages are opened. Every page builder calls leave first, which resets the
 * per-page state (selected task, photo set, tracking views), so callbacks only ever touch the page
 * now shown. All server calls go through request into MainActivity.taskRequest; mutate adds a
 * confirm-and-resend path for schedule conflicts, and the create form runs a debounced
 * similar-title lookup guarded by a version counter. Report drafts survive a process restart
 * through resumed, consumed by the detail of the matching task.
 */
package id.fenrorel.app

import android.view.Gravity
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.YearMonth
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/** A task reply still belongs to the session, company, user and page it was sent from. */
fun taskRequestCurrentScope(activity: MainActivity, generation: Int, view: Int, user: Long, company: Long, token: String): Boolean =
    !activity.isDestroyed && generation == activity.sessionGeneration && view == activity.viewGeneration &&
        user == activity.userId() && company == activity.companyId() && token == activity.store.token

/**
 * "Tugas saya": own and team day lists, calendar, team timeline, detail with map and photos, reports,
 * manager review, the create form, copy day, own tasks, performance and the track view. Every call goes
 * through [MainActivity.taskRequest], which TaskAccess gates.
 */
internal class TaskScreens(val a: MainActivity, val ui: NativeUi) {
    /**
     * Whether the team view is shown; open only keeps it with team access, while detail sets it
     * from its argument to choose review or own actions.
     */
    var team = false
    /**
     * Name of the page now built, set by leave.
     */
    var page = "list"
    var selected: WorkTask? = null
    /**
     * LocalDate.MIN until open runs; compose treats it as no date and leaves its date field empty.
     */
    private var date: LocalDate = LocalDate.MIN
    /**
     * Task id to open once the next day list loads; it is used only once.
     */
    private var focus: Long? = null
    /**
     * Photo picker of an in-progress report, kept so leave can release it.
     */
    private var photos: PhotoSetView? = null
    /** A report draft restored in a new process, waiting for its task's detail. */
    private var resumed: BioDraft? = null
    /**
     * The tracking views exist only on an own detail of a tracked task; updateTrackingState skips
     * them while null.
     */
    private var tracking: TextView? = null
    private var trackingButton: TextView? = null
    /**
     * Bumped on every title edit in compose, so only the newest similar-title lookup is sent and
     * its reply handler can tell whether it is still current.
     */
    private val similarVersion = Ref.IntRef()
    /**
     * Read from the activity on every use, so a change in access shows on the next page built.
     */
    private val access get() = a.taskAccess()

    fun open(team: Boolean, date: LocalDate, focus: Long? = null) {
        // Asking for the team view without team access falls back to the own list.
        this.team = team && access.team; this.date = date; this.focus = focus
        loadList()
    }

    /** Opens the task of a report saved before the camera or picker opened (MainActivity.resumeBioDraft). */
    fun resume(draft: BioDraft) { resumed = draft; open(draft.team, draft.date?.let(LocalDate::parse) ?: a.companyToday(), draft.id) }

    /**
     * Clears the selection, frees the photo set and drops tracking views before a new page is
     * built.
     */
    private fun leave(next: String) { page = next; selected = null; photos?.release(); photos = null; tracking = null; trackingButton = null }

    fun loadList() {
        leave("list")
        val body = ui.surface("Tugas saya", TaskPresentation.day(date), true); ui.navigation("Aktivitas")
        val tabs = ui.row()
        // The "Tim" tab appears only with team access; either tab reopens the list on the same
        // date.
        listOf("Tugas saya" to false, "Tim" to true).filter { !it.second || access.team }.forEach { (label, flag) ->
            tabs.addView(ui.button(label, flag == team) { open(flag, date) }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = ui.dp(6) })
        }
        ui.add(body, tabs)
        val days = ui.row()
        days.addView(ui.button("‹", false) { open(team, date.minusDays(1)) }.apply { contentDescription = "Hari sebelumnya" }, LinearLayout.LayoutParams(ui.dp(50), -2))
        // The middle button shows the date and opens a picker; OpenDateSelected handles the
        // choice.
        days.addView(ui.button(TaskPresentation.day(date, true), false) { SelectionSheets.dates(a, ui, "Pilih tanggal", false, date, null, OpenDateSelected(this)) }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(6); marginEnd = ui.dp(6) })
        days.addView(ui.button("›", false) { open(team, date.plusDays(1)) }.apply { contentDescription = "Hari berikutnya" }, LinearLayout.LayoutParams(ui.dp(50), -2))
        ui.add(body, days, top = 10)
        val menu = ui.col(); ui.add(body, menu, top = 4)
        ui.option(menu, "Kalender", "Jumlah tugas per hari", "calendar") { calendar(YearMonth.from(date)) }
        // Creating needs manage access, and copying a whole day also needs Pro.
        if (access.manage) ui.option(menu, "Buat tugas", "Untuk karyawan, departemen, jabatan atau kantor", "calendar") { create(null) }
        if (access.manage && access.pro) ui.option(menu, "Salin hari", "Salin semua tugas aktif ke tanggal lain", "calendar") { copyDay() }
        // Own-task entry only in the own view, for accounts allowed their own tasks.
        if (!team && access.own) ui.option(menu, OwnTaskEntry.HUB_TITLE, OwnTaskEntry.HUB_SUBTITLE, "calendar") { ownForm(null) }
        if (team && access.pro) ui.option(menu, "Kinerja tim", "Tugas selesai dan dikonfirmasi", "clock") { performance() }
        val list = ui.col(); ui.add(body, list, top = 14)
        caption(list, "Memuat tugas…")
        // The team view uses its own endpoint; both pass the date as yyyy-mm-dd.
        request(if (team) "/api/v1/tasks/team?date=$date" else "/api/v1/tasks?date=$date", null) { r ->
            list.removeAllViews()
            if (!r.success) {
                // On failure the list shows the error and a retry button instead of rows.
                caption(list, r.error ?: "Tugas belum dapat dimuat."); ui.add(list, ui.button("Coba lagi", onTap = LoadListRetry(this)), top = 10); return@request
            }
            // Rows that fail to parse are dropped silently; the rest are put in
            // TaskPresentation.chronological order.
            val tasks = TaskPresentation.chronological(records(r.json, "tasks").mapNotNull { runCatching { WorkTask.parse(it) }.getOrNull() })
            // The focus id is cleared even when no row matches; a match opens its detail in place
            // of the list.
            focus?.let { id -> focus = null; tasks.firstOrNull { it.id == id }?.let { return@request detail(it, team) } }
            if (team) {
                // People rows without a usable id are skipped; the rest pair the id with the name
                // label.
                val people = records(r.json, "people").mapNotNull { p -> NotificationContract.id(p.opt("id"))?.let { it to label(p, "name") } }
                // The timeline gets only tasks of the chosen date, and moving tasks is enabled
                // only with manage and Pro access.
                ui.add(list, TaskTimeline(a, ui, tasks.filter { it.date == date }, people, access.manage && access.pro, { detail(it, true) }, ::move))
            } else {
                val attendance = records(r.json, "attendance").mapNotNull { TaskAttendance.parse(it, date) }
                // The own view merges tasks with the day's attendance entries into one timeline.
                TaskDayTimeline.entries(tasks, attendance, date).forEach { entry -> row(list, entry) }
            }
            // This caption looks only at tasks, so it shows even when attendance rows are listed.
            if (tasks.none { it.date == date }) caption(list, "Belum ada tugas pada hari ini.")
            ui.add(list, ui.button("Muat ulang", false, LoadListRefresh(this)), top = 14)
        }
    }

    private fun row(list: LinearLayout, entry: TaskDayEntry) {
        val task = entry.task
        // A task entry becomes a tappable option; otherwise the entry is an attendance line, and
        // an entry with neither adds nothing.
        if (task != null) return ui.option(list, task.title, "${TaskPresentation.hours(task)} · ${task.label}", "calendar") { detail(task, team) }
        val record = entry.attendance ?: return
        val state = record.state(entry.out)
        // On a non-work day only the day type is shown; for a work day, a check-in at 07:58 with
        // no state reads "Masuk 07:58 · belum".
        val text = if (record.dayType != "work") "Hari ${record.dayType}" else "${if (entry.out) "Pulang" else "Masuk"} ${record.time(entry.out) ?: "—"} · ${state?.label("label", fallback = "belum") ?: "belum"}"
        ui.add(list, ui.text(text, 13f, TaskDayTimeline.color(state?.optString("status").orEmpty())), top = 8)
    }

    private fun move(task: WorkTask, employee: Long?, start: String, end: String) {
        // A missing employee is sent as JSON null.
        val body = JSONObject().put("employee_id", employee ?: JSONObject.NULL).put("start_time", start).put("end_time", end)
        // On success the team list for the same date is reloaded.
        mutate("/api/v1/tasks/${task.id}/move", body) { open(true, date) }
    }

    private fun calendar(month: YearMonth) {
        leave("calendar")
        // The month name is written in Indonesian.
        val body = ui.surface("Kalender tugas", "${month.month.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale("id", "ID"))} ${month.year}", true)
        val nav = ui.row()
        nav.addView(ui.button("‹", false) { calendar(month.minusMonths(1)) }, LinearLayout.LayoutParams(0, -2, 1f))
        nav.addView(ui.button("›", false) { calendar(month.plusMonths(1)) }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(6) })
        ui.add(body, nav)
        val list = ui.col(); ui.add(body, list, top = 10)
        // team is sent as 1 or 0.
        request("/api/v1/tasks/calendar?month=$month&team=${if (team) 1 else 0}", null) { r ->
            if (!r.success) return@request caption(list, r.error ?: "Kalender belum dapat dimuat.")
            records(r.json, "days").forEach { d ->
                val day = runCatching { LocalDate.parse(d.getString("date")) }.getOrNull() ?: return@forEach
                ui.option(list, TaskPresentation.day(day, true), "${d.optInt("count")} tugas · ${d.optInt("done")} selesai", "calendar", TaskScreensCalendarOpenDay(this, day))
            }
            // Still empty after the loop means no valid day came back.
            if (list.childCount == 0) caption(list, "Belum ada tugas pada bulan ini.")
        }
    }

    fun detail(task: WorkTask, team: Boolean) {
        // The team argument decides below whether review or own actions are built.
        leave("detail"); selected = task; this.team = team
        val body = ui.surface(task.title, TaskPresentation.day(task.date), true)
        val card = ui.card(); ui.add(body, card)
        // listOfNotNull drops missing values; blank employee and location names become null so
        // they add no empty lines.
        listOfNotNull(task.label, TaskPresentation.hours(task), TaskPresentation.priority(task), task.raw.label("employee_name", fallback = "").ifBlank { null },
            task.raw.label("location_name", fallback = "").ifBlank { null }?.let { "Lokasi: $it" }).forEach { ui.add(card, ui.text(it, 14f, ui.black), top = 4) }
        TaskPresentation.instructions(task)?.let { ui.add(card, ui.text(it, 14f, ui.muted), top = 10) }
        // optDouble gives NaN for a missing field, which the finite check turns into null, so the
        // map needs both coordinates.
        val lat = task.raw.optDouble("lat").takeIf { it.isFinite() }
        val lng = task.raw.optDouble("lng").takeIf { it.isFinite() }
        if (lat != null && lng != null) {
            ui.add(body, TaskMapPreview(a, ui, lat, lng, task.raw.optDouble("radius", 0.0)), top = 14)
            ui.add(body, ui.button("Buka di aplikasi peta", false, DetailMapAction(lat, lng, task.raw.label("location_name", fallback = ""), this, task)), top = 8)
        }
        (1..task.raw.optInt("photos")).forEach { n ->
            val image = android.widget.ImageView(a).apply { contentDescription = "Foto laporan $n"; scaleType = android.widget.ImageView.ScaleType.CENTER_CROP }
            // The photos count drives the loop; each image is fetched by its 1-based index, and a
            // count of 0 adds none.
            ui.add(body, image, 180, 10)
            a.privateImage("${a.base}/api/v1/tasks/${task.id}/photo/$n") { image.setImageBitmap(it) }
        }
        val actions = ui.col(); ui.add(body, actions, top = 12)
        // Team detail shows manager actions, otherwise the assignee's actions.
        if (team) review(task, actions) else own(task, actions)
    }

    private fun own(task: WorkTask, actions: LinearLayout) {
        // Opening a pending task tells the server it was seen; the reply is ignored.
        if (task.status == "pending") request("/api/v1/tasks/${task.id}/seen", JSONObject()) {}
        // Tracking controls only for the assignee of a tracked task with Pro access.
        if (task.tracking && task.employee == a.employeeId() && access.pro) {
            tracking = ui.text("", 13f, ui.muted).also { ui.add(actions, it) }
            trackingButton = ui.button("", false, DetailTrackingToggle(task, this)).also { ui.add(actions, it, top = 6) }
            updateTrackingState()
        }
        if (task.canReport && task.status != "in_progress") {
            // When start is locked, the server's reason from kelayakan.alasan is shown instead of
            // the start button.
            if (task.startLocked()) caption(actions, task.raw.optJSONObject("kelayakan")?.label("alasan", fallback = "Tugas belum dapat dimulai.") ?: "")
            else ui.add(actions, ui.button("Mulai tugas") { mutate("/api/v1/tasks/${task.id}/start", JSONObject(), onOk = DetailReplyHandler(this, task)) }, top = 10)
        }
        if (task.canReport && task.status == "in_progress") {
            // Kept in photos so leave can release it when the page changes.
            val set = PhotoSetView(a, ui, 5).also { photos = it }
            ui.add(actions, set, top = 10)
            val note = ui.field("Catatan laporan").also { ui.add(actions, it, top = 10) }
            // Builds a draft on demand with the current note and photo snapshot, so a report can
            // be restored through resume if the process dies while the camera or picker is open.
            set.draft = { BioDraft(a.companyId(), a.userId(), BioDraft.TASK, task.id, date = task.date.toString(), note = note.text.toString(), photos = set.snapshot(), savedAt = System.currentTimeMillis()) }
            // A restored draft is consumed only by the detail of its own task: note, photos and
            // pending captures in the cache folder come back.
            resumed?.takeIf { it.id == task.id }?.let { d ->
                resumed = null; note.setText(d.note); set.restore(d.photos)
                set.accept(CaptureRestore.restorable(CaptureRestore.dir(a.cacheDir), d.pending).map(android.net.Uri::fromFile))
            }
            ui.add(actions, ui.button("Laporkan selesai") {
                // Reporting waits until every photo is prepared, so the encoded set is complete.
                if (set.preparing) return@button ui.message("Foto", "Tunggu foto selesai disiapkan.")
                // Only a JSON boolean true makes a photo required; any other value does not.
                if (task.raw.opt("require_photo") == true && set.count() == 0) return@button ui.message("Foto wajib", "Tambahkan minimal satu foto.")
                // On success the own list for the task's date is reloaded.
                mutate("/api/v1/tasks/${task.id}/done", JSONObject().put("note", note.text.toString()).put("photos_base64", set.encoded())) { open(false, task.date) }
            }, top = 10)
        }
        if (task.ownTask && task.canEditOwn) {
            ui.add(actions, ui.button("Ubah tugas", false) { ownForm(task) }, top = 10)
            ui.add(actions, ui.button("Batalkan tugas", false) {
                ui.confirm("Batalkan tugas?", task.title, "Batalkan") { request(OwnTaskContract.cancelPath(task.id), JSONObject(), onReply = OwnCancelReply(task, this)) }
            }, top = 8)
        }
        // Time editing depends on the company's today, not the phone's date.
        if (task.canEditOwnTime(a.companyToday())) ui.add(actions, ui.button("Ubah jam", false) { ownTime(task) }, top = 8)
    }

    private fun review(task: WorkTask, actions: LinearLayout) {
        // Without manage access the team detail shows no actions.
        if (!access.manage) return
        // Confirming or rejecting a report needs Pro and a task reported done.
        if (access.pro && task.status == "done") {
            ui.add(actions, ui.button("Konfirmasi selesai", onTap = DetailConfirmAction(this, task)), top = 10)
            val note = ui.field("Alasan penolakan").also { ui.add(actions, it, top = 10) }
            ui.add(actions, ui.button("Tolak laporan", false) {
                mutate("/api/v1/tasks/${task.id}/reject", JSONObject().put("employee_id", task.employee).put("note", note.text.toString()), onOk = DetailCancelReply(this, task))
            }, top = 8)
        }
        if (access.pro) ui.add(actions, ui.button("Jejak lokasi", false) { track(task) }, top = 10)
        // Done or confirmed tasks can no longer be edited or cancelled, but closing is always
        // offered.
        if (task.status !in setOf("done", "confirmed")) {
            ui.add(actions, ui.button("Ubah tugas", false) { edit(task) }, top = 10)
            ui.add(actions, ui.button("Batalkan tugas", false) { ui.confirm("Batalkan tugas?", task.title, "Batalkan", CancelAction(this, task)) }, top = 8)
        }
        ui.add(actions, ui.button("Tutup tugas", false) { ui.confirm("Tutup tugas?", "Tugas tidak lagi menunggu laporan.", "Tutup", CloseAction(this, task)) }, top = 8)
    }

    fun updateTrackingState() {
        // Does nothing when no task is selected.
        val task = selected ?: return
        val on = TaskLocationSession.active(task.id)
        tracking?.text = TaskLocationSession.status(task.id)
        trackingButton?.text = if (on) "Hentikan berbagi lokasi" else "Bagikan lokasi selama tugas"
    }

    private fun edit(task: WorkTask) {
        leave("edit"); selected = task
        val body = ui.surface("Ubah tugas", task.title, true)
        val form = NativeForm(a, ui, body)
        val title = form.text("Judul", task.title)
        val notes = form.text("Catatan", task.raw.optString("notes"), multiline = true)
        val day = form.date("Tanggal", task.date.toString())
        val start = form.time("Jam mulai", task.start.orEmpty())
        val end = form.time("Jam selesai", task.end.orEmpty())
        form.submit("Simpan perubahan") {
            require(title.text.isNotBlank()) { "Judul wajib diisi." }
            // Blank times go out as JSON null; a date that fails to parse throws here before
            // anything is sent.
            val payload = JSONObject().put("title", title.text.toString().trim()).put("notes", notes.text.toString())
                .put("task_date", LocalDate.parse(day.text.toString()).toString())
                .put("start_time", start.text.toString().ifBlank { null } ?: JSONObject.NULL).put("end_time", end.text.toString().ifBlank { null } ?: JSONObject.NULL)
            // The prepared patch is sent at once through EditPatchAction.
            EditPatchAction(this, task, payload, day)()
        }
    }

    private fun ownForm(task: WorkTask?) {
        leave("own"); selected = task
        // original stays null when adding a new own task.
        val original = task?.let(OwnTaskContract.Draft::from)
        // A started task is edited under OwnTaskContract's started-only rules, shown as the
        // subtitle and passed to the body builder.
        val started = task?.status == "in_progress"
        val body = ui.surface(if (task == null) "Tambah tugas sendiri" else "Ubah tugas sendiri", if (started) OwnTaskContract.STARTED_ONLY else "", true)
        val form = NativeForm(a, ui, body)
        val today = a.companyToday()
        val title = form.text("Judul", original?.title.orEmpty())
        val notes = form.text("Catatan", original?.notes.orEmpty(), multiline = true)
        // A new task's date defaults from the list date, the company's today and the allowed days
        // ahead.
        val day = form.date("Tanggal", original?.date ?: OwnTaskContract.defaultDate(date, today, access.ownMaxDays).toString())
        val start = form.time("Jam mulai", original?.start.orEmpty())
        val end = form.time("Jam selesai (kosongkan bila saat lapor)", original?.end.orEmpty())
        val photo = form.check("Wajib foto saat lapor", original?.requirePhoto == true)
        val place = form.text("Tujuan", original?.locationName.orEmpty())
        val track = form.check("Bagikan lokasi selama tugas", original?.track == true)
        form.submit(if (task == null) "Simpan tugas" else "Simpan perubahan") {
            val draft = OwnTaskContract.Draft(title.text.toString(), notes.text.toString(), day.text.toString(), start.text.toString(),
                end.text.toString(), photo.isChecked, place.text.toString(), track.isChecked)
            val payload = OwnTaskContract.body(draft, today, access.ownMaxDays, access.pro, started, original)
            request(if (task == null) OwnTaskContract.CREATE_PATH else OwnTaskContract.editPath(task.id), payload) { r ->
                if (!r.success) return@request ui.message("Tugas sendiri", OwnTaskContract.error(r))
                // Reopens the own list on the submitted date, or on the current date if it does
                // not parse.
                open(false, runCatching { LocalDate.parse(day.text.toString()) }.getOrDefault(date))
            }
        }
    }

    private fun ownTime(task: WorkTask) {
        val root = ui.col().apply { setPadding(ui.dp(22), ui.dp(8), ui.dp(22), 0) }
        // Fields start from the task's effective times.
        val start = ui.field("Jam mulai (JJ:MM)", task.effectiveStart.orEmpty()).also { ui.add(root, it) }
        val end = ui.field("Jam selesai (JJ:MM)", task.effectiveEnd.orEmpty()).also { ui.add(root, it, top = 8) }
        a.showAppDialog(AlertDialog.Builder(a).setTitle("Ubah jam tugas").setView(root).setNegativeButton("Batal", null)
            .setPositiveButton("Simpan") { _, _ ->
                val payload = runCatching { OwnTaskTime.body(start.text.toString(), end.text.toString()) }
                    .getOrElse { return@setPositiveButton ui.message("Jam tugas", it.message ?: "Periksa jam.") }
                request(OwnTaskTime.path(task.id), payload) { r ->
                    OwnTaskTime.task(r, task.id)?.let { detail(it, false) } ?: ui.message("Jam tugas", OwnTaskTime.error(r))
                }
            }.create())
    }

    fun create(prefill: JSONObject?) {
        leave("create")
        val body = ui.surface("Buat tugas", TaskPresentation.day(date), true)
        // Templates need manage and Pro access.
        if (access.manage && access.pro) ui.add(body, ui.button("Pakai templat", false) { templates() })
        val layout = ui.col(); ui.add(body, layout, top = 10)
        caption(layout, "Memuat penerima…")
        // The recipients reply fills the layout, passing the prefill through.
        request("/api/v1/tasks/targets", null, onReply = TaskScreensCreateReply(layout, this, prefill))
    }

    private fun templates() = request("/api/v1/tasks/templates", null) { r ->
        val items = records(r.json, "templates")
        // A failed request and an empty template list both end with a message.
        if (!r.success || items.isEmpty()) return@request ui.message("Templat", r.error ?: "Belum ada templat.")
        SelectionSheets.choose(a, ui, "Pilih templat", items.map { label(it, "name") }) { i ->
            items.getOrNull(i)?.optJSONObject("payload")?.let { create(it) }
        }
    }

    fun compose(layout: LinearLayout, targets: JSONObject, prefill: JSONObject?) {
        val form = NativeForm(a, ui, layout)
        val title = form.text("Judul tugas", prefill?.optString("title").orEmpty())
        val suggestion = ui.col(); ui.add(layout, suggestion, top = 6)
        title.addTextChangedListener(TextChangeWatcher { text ->
            val version = ++similarVersion.element
            suggestion.removeAllViews()
            // Only for typed titles of at least 3 trimmed characters, never for a template
            // prefill; after 500 ms the lookup runs only if no later edit bumped the version, so
            // typing "Cek" then "Ceka" within 500 ms sends just one request.
            if (text.trim().length >= 3 && prefill == null) a.handler.postDelayed({
                if (version == similarVersion.element) request("/api/v1/tasks/similar?title=${android.net.Uri.encode(text.trim())}", null, onReply = TaskScreensSimilarReply(version, similarVersion, this, suggestion))
            }, 500)
        })
        val notes = form.text("Instruksi", prefill?.optString("notes").orEmpty(), multiline = true)
        val day = form.date("Tanggal", date.takeIf { it != LocalDate.MIN }?.toString().orEmpty())
        val start = form.time("Jam mulai", prefill?.optString("start_time").orEmpty())
        val end = form.time("Jam selesai", prefill?.optString("end_time").orEmpty())
        val priorities = listOf("rendah", "normal", "tinggi")
        // A missing or blank prefilled priority selects "normal".
        val priority = form.choose("Prioritas", listOf("Rendah", "Normal", "Tinggi"), priorities.indexOf(prefill?.optString("priority")?.ifBlank { null } ?: "normal"))
        // Only a prefill of "satu_arah" selects one-way reports; everything else starts on
        // two-way.
        val mode = form.choose("Laporan", listOf("Satu arah (cukup dibaca)", "Dua arah (lapor selesai)"), if (prefill?.optString("mode") == "satu_arah") 0 else 1)
        val photo = form.check("Wajib foto saat lapor", prefill?.opt("require_photo") == true)
        val place = form.text("Lokasi tugas", prefill?.optString("location_name").orEmpty())
        val scope = form.choose("Penerima", listOf("Karyawan terpilih", "Departemen", "Jabatan", "Kantor", "Semua karyawan"), 0)
        // Kind of recipients last filled by the chooser; payload requires it to match the
        // dropdown.
        val scopeType = Ref.ObjectRef<String>().apply { element = "employees" }
        // Insertion-ordered sets keep the order of choice and drop duplicates.
        val scopeValues = LinkedHashSet<Any>(); val ids = LinkedHashSet<Long>()
        val summary = ui.text("Belum ada penerima dipilih", 13f, ui.muted)
        val people = records(targets, "employees")
        ui.add(layout, ui.button("Pilih penerima", false, TaskScreensChooseScope(scope, scopeType, scopeValues, people, targets, summary, this, ids)), top = 10)
        ui.add(layout, summary, top = 6)
        fun payload(): JSONObject {
            require(title.text.isNotBlank()) { "Judul tugas wajib diisi." }
            // Index order matches the labels of the Penerima choice.
            val type = listOf("employees", "department", "position", "office", "all")[scope.index]
            require(type == scopeType.element) { "Pilih penerima untuk jenis ini." }
            // Only "all" may go without values.
            require(type == "all" || scopeValues.isNotEmpty()) { "Pilih minimal satu penerima." }
            val taskDay = runCatching { LocalDate.parse(day.text.toString()) }.getOrNull() ?: throw IllegalArgumentException("Pilih tanggal tugas.")
            return JSONObject().put("title", title.text.toString().trim()).put("notes", notes.text.toString()).put("task_date", taskDay.toString())
                .put("start_time", start.text.toString().ifBlank { null } ?: JSONObject.NULL).put("end_time", end.text.toString().ifBlank { null } ?: JSONObject.NULL)
                .put("priority", priorities.getOrElse(priority.index) { "normal" }).put("mode", if (mode.index == 0) "satu_arah" else "dua_arah")
                .put("require_photo", photo.isChecked).put("location_name", place.text.toString().trim())
                .put("scope", JSONObject().put("type", type).put("values", JSONArray(scopeValues.toList())))
        }
        ui.add(layout, ui.button("Periksa penerima", false) {
            // The preview sends only the scope, but still runs every payload check, whose message
            // is shown on failure.
            val body = runCatching { JSONObject().put("scope", payload().getJSONObject("scope")) }.getOrElse { return@button ui.message("Penerima", it.message.orEmpty()) }
            request("/api/v1/tasks/preview-targets", body) { r ->
                val preview = runCatching { TaskRecipientPreview.parse(r.json) }.getOrNull()
                ui.message("Penerima", preview?.let { p -> "${p.count} karyawan\n" + p.employees.joinToString("\n") { it.second } } ?: r.error ?: "Penerima belum dapat diperiksa.")
            }
        }, top = 10)
        // Template saving is offered only with Pro.
        val template = if (access.pro) form.text("Simpan sebagai templat (nama, opsional)") else null
        form.submit("Kirim tugas") { TaskScreensPreview(this, payload(), template?.text?.toString()?.trim().orEmpty())() }
    }

    fun previewConflicts(payload: JSONObject, reviewed: (JSONObject) -> Unit) {
        // A failed, unparsable or empty conflict report lets the payload go through without
        // asking.
        request("/api/v1/tasks/conflicts", TaskConflictReport.previewBody(payload)) { r ->
            val report = runCatching { TaskConflictReport.parse(r.json) }.getOrNull()
            if (!r.success || report == null || report.items.isEmpty()) return@request reviewed(payload)
            // A blocking report only changes the title; the user can still continue.
            ui.confirm(if (report.blocking) "Jadwal bentrok" else "Periksa jadwal", conflictText(report), "Lanjutkan") { reviewed(payload) }
        }
    }

    /**
     * An item named X at level "bentrok" with task A and reason B reads "X · bentrok\nA\nB"; items
     * are separated by a blank line.
     */
    private fun conflictText(report: TaskConflictReport) = report.items.joinToString("\n\n") { c ->
        "${c.name} · ${if (c.level == "bentrok") "bentrok" else "peringatan"}\n" + (c.tasks + c.reasons).joinToString("\n")
    }

    fun selectRecipients(options: List<Pair<Any, String>>, selected: Set<Any>, done: (Set<Any>) -> Unit) {
        val root = ui.col().apply { setPadding(ui.dp(22), ui.dp(8), ui.dp(22), 0) }
        // Earlier choices no longer among the options are dropped.
        val chosen = LinkedHashSet(selected.filter { s -> options.any { it.first == s } })
        options.forEach { (value, text) ->
            val item = ui.text("", 15f, ui.black).apply { minHeight = ui.dp(44); gravity = Gravity.CENTER_VERTICAL }
            fun show() { item.text = "${if (value in chosen) "☑" else "☐"} $text" }
            // remove returns false when the value was absent, so one tap toggles it.
            show(); ui.click(item) { if (!chosen.remove(value)) chosen.add(value); show() }; ui.add(root, item)
        }
        a.showAppDialog(AlertDialog.Builder(a).setTitle("Pilih penerima").setView(ScrollView(a).apply { addView(root) })
            .setNegativeButton("Batal", null).setPositiveButton("Pilih") { _, _ -> done(chosen) }.create())
    }

    private fun copyDay() {
        leave("copy")
        val body = ui.surface("Salin hari", "Tugas aktif disalin ke tanggal tujuan", true)
        val form = NativeForm(a, ui, body)
        // Copies from the current date to the next day by default.
        val from = form.date("Dari tanggal", date.toString())
        val to = form.date("Ke tanggal", date.plusDays(1).toString())
        form.submit("Salin tugas", TaskScreensCopyDay(from, to, this))
    }

    private fun performance() {
        leave("performance")
        val body = ui.surface("Kinerja tim", TaskPresentation.day(date), true)
        request("/api/v1/tasks/performance?date=$date", null) { r ->
            if (!r.success) return@request caption(body, r.error ?: "Kinerja belum dapat dimuat.")
            // The rows are informational; tapping does nothing.
            records(r.json, "items").forEach { ui.option(body, label(it, "name"), "${it.optInt("done")}/${it.optInt("total")} selesai · ${it.optInt("confirmed")} dikonfirmasi", "clock") {} }
        }
    }

    private fun track(task: WorkTask) {
        leave("track"); selected = task
        val body = ui.surface("Jejak lokasi", task.title, true)
        request("/api/v1/tasks/${task.id}/track", null) { r ->
            val points = records(r.json, "points").map { it.optDouble("lat") to it.optDouble("lng") }.filter { it.first.isFinite() && it.second.isFinite() }
            if (!r.success || points.isEmpty()) return@request caption(body, r.error ?: "Belum ada jejak lokasi.")
            ui.add(body, TaskTrackView(a, points), 300)
        }
    }

    /** Opens the task a notification names: its row for an assignee, or the rows a manager may review. */
    fun target(target: TaskTarget) {
        leave("target")
        val body = ui.surface("Tugas", "Membuka tugas…", true)
        request("/api/v1/tasks/${target.id}", null) { r ->
            val rows = runCatching { TaskLookup.parse(r.json, target.id).select(target.manager, target.employee) }.getOrNull()
            when {
                // One row opens its detail; several open the list of their date with the task
                // focused.
                rows?.size == 1 -> detail(rows[0], target.manager)
                rows != null && rows.isNotEmpty() -> open(target.manager, target.date ?: rows[0].date, target.id)
                else -> {
                    caption(body, r.error ?: "Tugas tidak ditemukan.")
                    ui.add(body, ui.button("Coba lagi", onTap = LoadTargetRetry(this)), top = 10)
                    ui.add(body, ui.button("Kembali ke tugas", false, LoadTargetNavigate(this)), top = 8)
                }
            }
        }
    }

    /** Sends a change; on 409 TASK_CONFLICT it offers the forced resend, other failures are shown. */
    fun mutate(path: String, body: JSONObject, method: String = "POST", onOk: (JSONObject) -> Unit) = request(path, body, method) { r ->
        if (r.success) return@request onOk(r.json)
        // from yields a retry only for a schedule conflict reply; any other failure shows its
        // error.
        val retry = TaskConflictRetry.from(path, method, body, r)
        if (retry != null) ui.confirm("Jadwal bentrok", conflictText(retry.report), "Kirim tetap", MutateRetry(this, path, retry, method, onOk))
        else ui.message("Tugas", r.error ?: "Perubahan belum tersimpan.")
    }

    /**
     * Requests without a body default to GET, others to POST.
     */
    fun request(path: String, body: JSONObject?, method: String = if (body == null) "GET" else "POST", onReply: (ApiReply) -> Unit) =
        a.taskRequest(path, body, method, onReply)

    /**
     * Muted 13 sp caption used for loading, empty and error text.
     */
    fun caption(layout: LinearLayout, text: String) = ui.add(layout, ui.text(text, 13f, ui.muted), top = 8)
}
