/*
 * Builds the workforce screens of the app (employee directory, shifts, weekly roster, daily duty
 * location, attendance board and recap, finance summary, leave and overtime) on top of NativeUi
 * and NativeForm. Most screens that load data follow one path: show a loading view, call
 * activity.serviceRequest, parse the JSON inside runCatching, and either draw the page through
 * page() or show error() with a retry that reruns the same screen. Write actions are handed to
 * action objects built with this class, and mutate asks for confirmation before anything reaches
 * the server. Management controls appear only when activity.canUseModule grants "manage" for the
 * module. renderPeople redraws the employee list for a search query.
 */
package id.fenrorel.app

import android.content.Context
import android.text.TextUtils
import android.widget.LinearLayout
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class WorkforceScreens(internal val activity: MainActivity, internal val ui: NativeUi) {
    /**
     * Each screen gets its body from ui.surface and then sets the navigation to "Layanan", so
     * every page here keeps that tab selected; callers add their content to the returned layout.
     */
    private fun page(title: String, subtitle: String = ""): LinearLayout {
        val body = ui.surface(title, subtitle, true)
        ui.navigation("Layanan")
        return body
    }

    /**
     * Prefers the server clock converted into the company zone and falls back to the device clock
     * in that zone only when serverNow returns null. For example, 23:30 UTC read in a UTC+7
     * company zone is already the next day, so date defaults follow the company calendar rather
     * than the phone's.
     */
    private fun today(): LocalDate {
        val zone = activity.companyTimeZone().toZoneId()
        return activity.serverNow()?.atZone(zone)?.toLocalDate() ?: LocalDate.now(zone)
    }

    /**
     * Shows the server's error text when the reply carries one, otherwise a generic message; retry
     * is the screen function to run again.
     */
    private fun error(title: String, reply: ApiReply, retry: () -> Unit) =
        ui.error(title, reply.error ?: "Data layanan belum sesuai. Muat ulang atau laporkan ke admin.", retry)

    /**
     * Nothing is sent until the user taps "Simpan" in the confirmation. If interactionReady is
     * false the tap just returns, and the loading view is shown before the request so the form
     * cannot be submitted a second time while waiting; after is passed on to MutateReplyCallback.
     */
    internal fun mutate(path: String, body: JSONObject, summary: String, after: () -> Unit) {
        ui.confirm("Konfirmasi perubahan", summary, "Simpan", {
            if (!activity.interactionReady()) return@confirm
            ui.loading("Menyimpan", "Tunggu konfirmasi server; jangan mengulang pengiriman.")
            activity.serviceRequest(path, body, onResult = MutateReplyCallback(after, this))
        })
    }

    /**
     * Every row is parsed with the active company id. One bad row makes the whole list null, so
     * the user sees the error view instead of a partial directory.
     */
    fun people() {
        ui.loading("Karyawan")
        activity.serviceRequest("/api/v1/people") { response ->
            val employees = response.takeIf { it.success }?.let {
                runCatching { Wire.rows(it.json, "items").map { row -> Employee.parse(row, activity.activeCompanyId()) } }.getOrNull()
            }
            if (employees == null) return@serviceRequest error("Karyawan", response, ::people)
            val body = page("Karyawan", "Data perusahaan aktif • sesuai cakupan akses Anda")
            // The add button exists only for users with manage rights on "people".
            if (activity.canUseModule("people", "manage")) ui.add(body, ui.button("Tambah karyawan", onTap = PersonFormOpener(this)), top = 6)
            val search = NativeForm(activity, ui, body).text("Cari nama, nomor, atau departemen")
            val list = ui.col(); ui.add(body, list, top = 16)
            // The same render object draws the first, unfiltered list through render("") and is
            // driven by SimpleWatcher on later text changes.
            val render = PeopleSearchListener(list, employees, this)
            search.addTextChangedListener(SimpleWatcher(render)); render("")
        }
    }

    /**
     * Built from the already loaded Employee without another request. Rows whose value is null or
     * blank are skipped together with their label.
     */
    internal fun person(employee: Employee) {
        val body = page(employee.name, "Data karyawan")
        val card = ui.card()
        listOf(
            "Nomor karyawan" to employee.number,
            "Departemen" to employee.department,
            "Jabatan" to employee.position,
            "Email" to Wire.optional(employee.raw, "email"),
            "Telepon" to Wire.optional(employee.raw, "phone"),
            "Mulai bekerja" to Wire.optional(employee.raw, "join_date"),
            "Status" to Wire.optional(employee.raw, "status")
        ).forEach { (label, value) -> if (!value.isNullOrBlank()) {
            ui.add(card, ui.text(label, 11f, ui.muted), top = 12)
            ui.add(card, ui.text(value, 15f, ui.black, true), top = 6)
        } }
        ui.add(body, card)
        // Only offered with manage rights; personForm repeats the check itself.
        if (activity.canUseModule("people", "manage")) ui.add(body, ui.button("Ubah data karyawan") { personForm(employee) }, top = 20)
        ui.add(body, ui.button("Daftar karyawan", false) { people() }, top = 12)
    }

    /**
     * Without manage rights it returns before drawing anything, so the current screen stays. A
     * null employee means creating a new record and all fields start empty.
     */
    internal fun personForm(employee: Employee?) {
        if (!activity.canUseModule("people", "manage")) return
        val body = page(if (employee == null) "Tambah karyawan" else "Ubah karyawan", employee?.name ?: "Data karyawan baru di perusahaan aktif")
        val form = NativeForm(activity, ui, body)
        val name = form.text("Nama", employee?.name.orEmpty())
        val number = form.text("Nomor karyawan (opsional)", employee?.number.orEmpty())
        val email = form.text("Email", employee?.raw?.let { Wire.optional(it, "email") }.orEmpty())
        val phone = form.text("Telepon", employee?.raw?.let { Wire.optional(it, "phone") }.orEmpty())
        val department = form.text("Departemen", employee?.department.orEmpty())
        val position = form.text("Jabatan", employee?.position.orEmpty())
        val joinDate = form.date("Tanggal mulai bekerja", employee?.raw?.let { Wire.optional(it, "join_date") }.orEmpty())
        // The stored gender code maps "L" to 0 and "P" to 1; a new employee or any other code
        // gives -1, which is passed to form.choose as it is.
        val gender = form.choose("Jenis kelamin", listOf("Laki-laki", "Perempuan"), listOf("L", "P").indexOf(employee?.raw?.let { Wire.optional(it, "gender") }.orEmpty()))
        // New employees start at index 0 ("Aktif"). Existing ones map "active" to 0 and "inactive"
        // to 1, and any other stored status gives -1.
        val status = form.choose("Status", listOf("Aktif", "Nonaktif"), if (employee == null) 0 else listOf("active", "inactive").indexOf(employee.raw?.let { Wire.optional(it, "status") }.orEmpty()))
        form.submit("Tinjau dan simpan", PersonSave(name, gender, status, joinDate, number, email, phone, department, position, employee, this))
    }

    /**
     * Loads in the same all-or-nothing way as people(): one unparseable shift turns the whole
     * screen into the error view.
     */
    fun shifts() {
        ui.loading("Shift kerja")
        activity.serviceRequest("/api/v1/schedule/shifts") { response ->
            val rows = response.takeIf { it.success }?.let {
                runCatching { Wire.rows(it.json, "items").map { row -> Shift.parse(row, activity.activeCompanyId()) } }.getOrNull()
            } ?: return@serviceRequest error("Shift kerja", response, ::shifts)
            val body = page("Shift kerja", "Jam kerja, istirahat, dan shift lintas hari")
            if (activity.canUseModule("schedule", "manage")) ui.add(body, ui.button("Tambah shift", onTap = ShiftsAddForm(this)), top = 6)
            if (rows.isEmpty()) ui.add(body, ui.text("Belum ada shift.", 14f, ui.muted), top = 20)
            // Each row shows the break length and active state and binds its own Shift to
            // ShiftItemAction.
            rows.forEach { shift -> ui.option(body, shift.label, "Istirahat ${shift.breakMinutes} menit • ${if (shift.active) "Aktif" else "Nonaktif"}", "calendar", ShiftItemAction(this, shift)) }
        }
    }

    /**
     * A null shift opens an empty form with defaults of a 0-minute break, not overnight and
     * active.
     */
    internal fun shiftForm(shift: Shift?) {
        val body = page(if (shift == null) "Tambah shift" else "Ubah shift", "Atur jam sesuai kebijakan perusahaan")
        val form = NativeForm(activity, ui, body)
        val name = form.text("Nama shift", shift?.name.orEmpty())
        val code = form.text("Kode", shift?.code.orEmpty())
        val start = form.time("Mulai", shift?.start.orEmpty())
        val end = form.time("Selesai", shift?.end.orEmpty())
        val breakMinutes = form.text("Istirahat (menit)", (shift?.breakMinutes ?: 0).toString(), number = true)
        val overnight = form.check("Selesai pada hari berikutnya", shift?.overnight ?: false)
        val active = form.check("Shift aktif", shift?.active ?: true)

        form.submit("Tinjau dan simpan", ShiftFormSave(name, code, start, end, breakMinutes, overnight, active, shift, this))
    }

    /**
     * The week is normalized to its Monday, so a Thursday moves back three days and a Monday
     * stays, and the board is requested for that Monday.
     */
    fun assignments(from: LocalDate = today(), selectedEmployee: Long? = null) {
        val monday = from.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        ui.loading("Atur jadwal")
        activity.serviceRequest("/api/v1/schedule/board?monday=$monday") { response ->
            val inputs = response.takeIf { it.success }?.let { runCatching { RosterInputs.parse(it.json, activity.activeCompanyId()) }.getOrNull() } ?: return@serviceRequest error("Atur jadwal", response) { assignments(monday) }
            val body = page("Atur jadwal", "Pekan $monday • ${monday.plusDays(6)}")
            // Registers a rerun of this same week and employee selection with activity.livePage.
            activity.livePage { assignments(monday, selectedEmployee) }
            ui.option(body, "Shift kerja", "Lihat dan kelola daftar shift", "calendar", AssignmentsOpenShifts(this))
            // View-only users get the shift link and a note, but no editing form.
            if (!activity.canUseModule("schedule", "manage")) {
                ui.add(body, ui.text("Anda memiliki akses lihat jadwal perusahaan.", 14f, ui.muted), top = 18)
                return@serviceRequest
            }
            val form = NativeForm(activity, ui, body)
            val week = form.date("Pilih pekan", monday.toString())
            ui.add(body, ui.button("Buka pekan", false) {
                // An unparseable date only shows a toast. A valid one reloads the screen, and that
                // date is again normalized to its Monday.
                runCatching { LocalDate.parse(week.text.toString()) }.onSuccess { assignments(it) }.onFailure { activity.toast("Tanggal pekan tidak valid.") }
            }, top = 10)
            val labels = inputs.employees.map { "${it.name} • ${it.number} • ${it.department}" }
            // Preselects the employee whose id equals selectedEmployee; with no match the index is
            // -1.
            val employee = form.choose("Karyawan", labels, inputs.employees.indexOfFirst { it.id == selectedEmployee })
            // A day is preselected only when from is one of the board's days, for example today
            // when the current week is open.
            val date = form.choose("Tanggal", inputs.days.map(LocalDate::toString), inputs.days.indexOf(from))
            val assignment = form.choose("Penugasan", listOf("Shift kerja", "Libur", "Cuti"))
            // Only active shifts are offered, and this same filtered list goes to the save action,
            // so the chosen index points into the list the user actually saw.
            val selectableShifts = inputs.shifts.filter(Shift::active)
            val shift = form.choose("Shift (untuk hari kerja)", selectableShifts.map(Shift::label))
            val visibility = form.check("Langsung tampilkan kepada karyawan", false)
            ui.add(body, ui.text("Penyimpanan mengganti penugasan karyawan pada tanggal yang dipilih. Periksa pilihan sebelum mengonfirmasi.", 12f, ui.muted), top = 18)
            form.submit("Tinjau penugasan", AssignmentsSaveAssignment(inputs, employee, date, assignment, selectableShifts, shift, visibility, this, monday))
            // A second submit button on the same form opens the duty location form for the chosen
            // employee and date instead of saving an assignment.
            form.submit("Atur tempat masuk & pulang", AssignmentsDutyForm(inputs, employee, date, this, monday))
        }
    }

    /**
     * The exit fields are passed along with the "same place" flag, which starts checked.
     * DutyFormSave also receives monday along with the other inputs.
     */
    internal fun dutyForm(employee: RosterPerson, workDate: LocalDate, monday: LocalDate) {
        val body = page("Tempat kerja harian", "${employee.name} • $workDate")
        val form = NativeForm(activity, ui, body)
        val mode = form.choose("Aturan lokasi", listOf("Kantor aktif perusahaan", "Dinas luar pada titik tertentu", "Bebas lokasi hari ini"))
        ui.add(body, ui.text("Isian titik masuk diperlukan untuk dinas luar.", 12f, ui.muted), top = 18)
        val label = form.text("Nama tempat masuk"); val latIn = form.text("Latitude masuk", number = true); val lonIn = form.text("Longitude masuk", number = true); val radiusIn = form.text("Radius masuk (meter)", number = true)
        val sameExit = form.check("Pulang di tempat yang sama", true); val exitLabel = form.text("Nama tempat pulang (jika berbeda)")
        val latOut = form.text("Latitude pulang", number = true); val lonOut = form.text("Longitude pulang", number = true); val radiusOut = form.text("Radius pulang (meter)", number = true)
        form.submit("Tinjau tempat kerja", DutyFormSave(mode, label, latIn, lonIn, radiusIn, sameExit, exitLabel, latOut, lonOut, radiusOut, employee, workDate, this, monday))
    }

    fun attendanceBoard(date: LocalDate = today()) {
        ui.loading("Kehadiran perusahaan")
        activity.serviceRequest("/api/v1/attendance/board?date=$date") { response ->
            val rows = response.takeIf { it.success }?.let { runCatching { Wire.rows(it.json, "rows").onEach { row -> Wire.long(row, "employee_id", 1L); Wire.text(row, "name"); Wire.text(row, "status") } }.getOrNull() } ?: return@serviceRequest error("Kehadiran perusahaan", response) { attendanceBoard(date) }
            val body = page("Kehadiran perusahaan", date.toString())
            // The date field reloads the board for another day. An unparseable date shows a toast
            // and does not reload.
            val form = NativeForm(activity, ui, body); val dateInput = form.date("Tanggal", date.toString()); form.submit("Tampilkan") { runCatching { attendanceBoard(LocalDate.parse(dateInput.text.toString())) }.onFailure { activity.toast("Tanggal tidak valid.") } }
            if (rows.isEmpty()) ui.add(body, ui.text("Belum ada data pada tanggal ini.", 14f, ui.muted), top = 20)
            rows.forEach { row -> val card = ui.card(); ui.add(card, ui.text(row.getString("name"), 17f, ui.black, true))
                // Only keys that Wire.optional finds are shown, so the card size varies per
                // employee.
                listOf("employee_no" to "Nomor", "department" to "Departemen", "status" to "Status", "schedule" to "Jadwal", "shift_name" to "Shift", "in" to "Masuk", "out" to "Pulang").forEach { (key, label) -> Wire.optional(row, key)?.let { ui.add(card, ui.text("$label: $it", 13f, ui.muted), top = 8) } }
                // The entry and exit notes are read from ket_in and ket_out, and a note is shown
                // only when AttendanceNote.line returns text. Each note is cut to two lines with
                // an ellipsis.
                listOf("in" to "ket_in", "out" to "ket_out").forEach { (type, key) ->
                    val note = AttendanceNote.line(type, AttendanceNote.read(row, key))
                    if (note != null) ui.add(card, ui.text(note, 12f, ui.muted).apply {
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    }, top = 6)
                }
                ui.add(body, card, top = 16) }
        }
    }

    /**
     * The default range runs from the first day of the company month to today. require throws when
     * to is before from; the form's call is wrapped in runCatching, so a reversed range picked
     * there shows a toast instead of ending the screen.
     */
    fun attendanceRecap(from: LocalDate = today().withDayOfMonth(1), to: LocalDate = today()) {
        require(!to.isBefore(from))
        ui.loading("Rekap kehadiran")
        activity.serviceRequest("/api/v1/attendance/recap?from=$from&to=$to") { response ->
            val rows = response.takeIf { it.success }?.let { runCatching { Wire.rows(it.json, "rows").onEach { row -> Wire.long(row, "id", 1L); Wire.text(row, "name"); listOf("hadir","telat","tidak_hadir","hari_kerja").forEach { key -> Wire.long(row, key) } } }.getOrNull() } ?: return@serviceRequest error("Rekap kehadiran", response) { attendanceRecap(from, to) }
            val body = page("Rekap kehadiran", "$from — $to"); val form = NativeForm(activity, ui, body)
            val fromInput = form.date("Dari", from.toString()); val toInput = form.date("Sampai", to.toString())
            form.submit("Tampilkan") { runCatching { attendanceRecap(LocalDate.parse(fromInput.text.toString()), LocalDate.parse(toInput.text.toString())) }.onFailure { activity.toast("Rentang tanggal tidak valid.") } }
            rows.forEach { row -> val card = ui.card(); ui.add(card, ui.text(row.getString("name"), 17f, ui.black, true))
                ui.add(card, ui.text("Hadir ${Wire.long(row, "hadir")} • Telat ${Wire.long(row, "telat")} • Tidak hadir ${Wire.long(row, "tidak_hadir")}", 13f, ui.muted), top = 10)
                ui.add(card, ui.text("Hari kerja: ${Wire.long(row, "hari_kerja")}", 12f, ui.muted), top = 8); ui.add(body, card, top = 16) }
            // The empty-state note is added after the loop and only when there are no rows.
            if (rows.isEmpty()) ui.add(body, ui.text("Tidak ada rekap untuk periode ini.", 14f, ui.muted), top = 18)
        }
    }

    fun financeSummary() {
        ui.loading("Ringkasan keuangan")
        activity.serviceRequest("/api/v1/finance/summary") { response ->
            val summary = response.takeIf { it.success }?.let { runCatching { listOf("income","expense","mutasi","net").associateWith { key -> Wire.long(it.json, key, Long.MIN_VALUE) } }.getOrNull() } ?: return@serviceRequest error("Ringkasan keuangan", response, ::financeSummary)
            val body = page("Ringkasan keuangan", "Pembukuan perusahaan • angka dari server")
            // Uses Indonesian integer grouping, so 1500000 is shown as "1.500.000".
            val format = NumberFormat.getIntegerInstance(Locale("id", "ID"))
            listOf("income" to "Pemasukan", "expense" to "Pengeluaran", "mutasi" to "Mutasi", "net" to "Bersih").forEach { (key, label) ->
                val card = ui.card(); ui.add(card, ui.text(label, 13f, ui.muted)); ui.add(card, ui.text(format.format(summary.getValue(key)), 27f, ui.black, true), top = 10); ui.add(body, card, top = 14)
            }
            ui.add(body, ui.text("Saldo layanan CyGap terpisah dari pembukuan perusahaan.", 12f, ui.muted), top = 20)
        }
    }

    fun leave() {
        ui.loading("Cuti saya")
        activity.serviceRequest("/api/v1/leave/types") { response ->
            val types = response.takeIf { it.success }?.let { runCatching { Wire.rows(it.json, "items").filter { row -> Wire.flag(row["active"]) && !Wire.flag(row["requires_evidence"]) }.onEach { row -> require(Wire.long(row, "org_id", 1L) == activity.activeCompanyId()); Wire.text(row, "key"); Wire.text(row, "name") } }.getOrNull() } ?: return@serviceRequest error("Cuti saya", response, ::leave)
            val body = page("Cuti saya", "Ajukan cuti sesuai jenis yang ditentukan perusahaan")
            val form = NativeForm(activity, ui, body)
            // With no usable type, the form is left without fields and only the notice is shown.
            if (types.isEmpty()) { ui.add(body, ui.text("Belum ada jenis cuti yang dapat diajukan melalui aplikasi ini.", 14f, ui.muted), top = 18); return@serviceRequest }
            val type = form.choose("Jenis cuti", types.map { it.getString("name") }); val dates = form.range("Tanggal cuti"); val reason = form.text("Alasan", multiline = true)
            form.submit("Tinjau pengajuan", LeaveSubmit(types, type, dates, reason, this))
        }
    }

    /**
     * Builds the form immediately without loading anything first.
     */
    fun overtime() {
        val body = page("Lembur saya", "Pengajuan memerlukan keputusan perusahaan")
        val form = NativeForm(activity, ui, body); val date = form.date("Tanggal kerja"); val start = form.time("Mulai"); val end = form.time("Selesai")
        val reason = form.text("Alasan", multiline = true); val photos = OvertimePhotos(activity, ui); ui.add(body, photos, top = 16); val resultText = ui.text("", 14f, ui.muted); ui.add(body, resultText)
        // Private preferences keep the pending-submission marker across visits to this screen.
        val preferences = activity.getSharedPreferences("overtime-submission", Context.MODE_PRIVATE)
        // Marks a submission whose server outcome is still unknown, per company and user.
        val storedKey = "uncertain_${activity.activeCompanyId()}_${activity.chatUser()}"
        // The submitting flag, the preferences and storedKey are shared by the submit action and
        // the reconcile button; currentSubmitKey goes only to the submit action.
        val submitting = Ref.BooleanRef(); val currentSubmitKey = OvertimeSubmitKey()
        form.submit("Tinjau pengajuan", OvertimeSubmitAction(submitting, preferences, storedKey, reason, start, end, date, photos, this, resultText, currentSubmitKey))
        // The reconcile button gets the same flag and key, so it works on the same marker the
        // submit action uses.
        ui.add(body, ui.button("Hasil belum pasti: sudah periksa status dengan admin", onTap = OvertimeReconcileCheck(submitting, preferences, storedKey, this, photos, resultText)))
        ui.add(body, OvertimeHistoryView(activity, ui), top = 24)
    }
}

/**
 * Clears the list on every call and rebuilds it. Matching is a case-insensitive substring test on
 * name, number and department, so an empty query shows every employee.
 */
internal fun renderPeople(list: LinearLayout, employees: List<Employee>, screens: WorkforceScreens, query: String) {
    val ui = screens.ui
    list.removeAllViews()
    val shown = employees.filter { person -> listOf(person.name, person.number, person.department).any { it.contains(query, true) } }
    if (shown.isEmpty()) ui.add(list, ui.text("Tidak ada karyawan pada hasil ini.", 14f, ui.muted))
    shown.forEach { employee ->
        ui.option(list, employee.name, listOf(employee.number, employee.department, employee.position).filter(String::isNotBlank).joinToString(" • "), "user", PersonRowOpener(screens, employee))
    }
}
