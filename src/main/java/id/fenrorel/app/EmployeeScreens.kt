/*
 * Builds the employee's personal pages: the home dashboard, the monthly attendance calendar,
 * profile, payslips and warning letters. Each page is rebuilt from scratch into views supplied by
 * NativeUi and fills itself through asynchronous replies. Requests go through read, which tags
 * each call with the current epoch so that a reply arriving after stop is dropped. Calls still in
 * flight are kept in calls so stop can cancel them. Attendance days are kept in a shared in-memory
 * cache that survives page changes until it expires or stop(true) clears it.
 */
package id.fenrorel.app

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.jvm.internal.Ref
import okhttp3.Call
import org.json.JSONObject

internal class EmployeeScreens(private val a: MainActivity, internal val ui: NativeUi) {
    internal val activity get() = a
    /**
     * Main-thread handler that runs the repeating poll of active warning letters.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Calls still in flight from read; stop cancels all of them and empties the list.
     */
    private val calls = mutableListOf<Call>()
    /**
     * Attendance days already parsed, keyed by date; loadDays merges every successful reply into
     * it.
     */
    internal val cache = mutableMapOf<LocalDate, OwnDay>()
    /**
     * Elapsed-realtime mark at which the cache window began; zero means no window yet, so the
     * first loadDays clears the cache.
     */
    private var cacheAt = 0L
    /**
     * The most recently scheduled warning poll, kept so stop can remove it from the handler.
     */
    internal var warningPoll: Runnable? = null
    // Bumped on every stop so that replies for an abandoned page are ignored.
    internal var epoch = 0
    /**
     * Stops the current page: removes the pending warning poll, bumps epoch so replies still on
     * their way are ignored, and cancels the tracked calls. clear=true also empties the day cache
     * so the next load fetches again.
     */
    fun stop(clear: Boolean = false) { warningPoll?.let(handler::removeCallbacks); warningPoll = null; epoch++; calls.forEach(Call::cancel); calls.clear(); if (clear) { cache.clear(); cacheAt = 0L } }
    /**
     * Creates the page surface. The third argument is false only when the selected tab is
     * "Beranda"; the bottom navigation then highlights the selected tab.
     */
    private fun page(title: String, subtitle: String, selected: String="Aktivitas"): LinearLayout { val b = ui.surface(title, subtitle, selected != "Beranda"); ui.navigation(selected); return b }
    internal fun caption(b: LinearLayout, value: String) =
        ui.add(b, ui.text(value, 12f, ui.muted), top = 10)
    internal fun monthLabel(m: YearMonth): String =
        m.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("id", "ID")))
    /**
     * Adds a label/value card with zero width and weight 1, so each metric in a row takes an equal
     * share of the width.
     */
    private fun metric(parent: LinearLayout, label: String, value: String) = parent.addView(ui.card().also { ui.add(it, ui.text(label, 11f, ui.muted)); ui.add(it, ui.text(value, 18f, ui.black, true), top = 9) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = ui.dp(7) })
    /**
     * Captures epoch before the call and runs done only if it is unchanged when the reply arrives.
     * If backgroundRead returns no Call, done runs at once with a synthetic 403 reply carrying a
     * fixed message, so callers always get exactly one answer while the page is live.
     */
    private fun read(path: String, done: (ApiReply) -> Unit) { val token = epoch; var call: Call? = null; call = a.backgroundRead(path, ReadCallHandler(token, this, { reply -> call?.let(calls::remove); done(reply) })); call?.let(calls::add) ?: done(ApiReply(403, JSONObject(), "Akses perlu disinkronkan. Muat ulang layanan.")) }
    /**
     * Reports through changed(days, state, message), where state 0 means done (a failure carries
     * the message) and 1 loading. It may call changed synchronously (no permission, empty list,
     * cache hit) or first with state 1 and later with the result.
     */
    private fun loadDays(dates: List<LocalDate>, changed: (Map<LocalDate, OwnDay>, Int, String?) -> Unit) {
        if (!a.canSelf("attendance_own_history")) return changed(emptyMap(), 0, "Akses riwayat pribadi belum tersedia.")
        if (dates.isEmpty()) return changed(emptyMap(), 0, null)
        // Cached days are dropped after one minute.
        if (SystemClock.elapsedRealtime() - cacheAt > 60_000) { cache.clear(); cacheAt = SystemClock.elapsedRealtime() }
        // A cache hit needs every requested date to be present; one missing date sends the whole
        // range to the server.
        if (dates.all(cache::containsKey)) return changed(cache.filterKeys { it in dates }, 0, null)
        val fromDate = dates.minOrNull()!!
        val toDate = dates.maxOrNull()!!
        // Remembers the employee so a reply that arrives after a change of employee is discarded.
        val userId = a.employeeId(); changed(emptyMap(), 1, null)
        read("/api/v1/attendance/history/full?from=$fromDate&to=$toDate&limit=200") { reply ->
            if (a.employeeId() == userId) LoadDaysReplyHandler(changed, this, userId, fromDate, toDate)(reply)
        }
    }
    /**
     * Adds the summary card only when the user may read their own history; the counts load into
     * body separately so summaryLoad can refill it.
     */
    private fun summary(b: LinearLayout, from: LocalDate, to: LocalDate, title: String) {
        if (!a.canSelf("attendance_own_history")) return
        val card = ui.card(); ui.add(card, ui.text(title, 18f, ui.black, true))
        val body = ui.col(); ui.add(card, body, top = 12)
        ui.add(b, card, top = 20)
        summaryLoad(body, from, to)
    }
    /**
     * Shows a syncing caption; SummaryCallback then replaces it with the chart and the totals, or
     * with the message and a retry.
     */
    internal fun summaryLoad(body: LinearLayout, from: LocalDate, to: LocalDate) {
        body.removeAllViews(); caption(body, "Menyinkronkan ringkasan…")
        read("/api/v1/attendance/history/summary?from=$from&to=$to", SummaryCallback(body, this, from, to))
    }
    /**
     * Builds the home dashboard. The livePage callback clears the day cache before rebuilding, so
     * a live refresh always refetches attendance.
     */
    fun dashboard(me: JSONObject) {
        val b = ui.dashboardSurface(me.label("name", fallback = "Anda"))
        a.livePage { stop(true); dashboard(me) }
        val hero = ui.card(); ui.row().also { row -> row.addView(ui.companyMark(), LinearLayout.LayoutParams(ui.dp(32),ui.dp(32))); row.addView(ui.text("AKTIVITAS HARI INI", 10f, ui.red, true).apply { letterSpacing = .08f }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(10) }); ui.add(hero, row) }
        ui.add(hero, ui.text(a.companyToday().format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale("id","ID"))), 12f, ui.muted), top = 14)
        val scheduleText = ui.text("Menyinkronkan jadwal…", 19f, ui.black, true)
        ui.add(hero, scheduleText, top = 8)
        // The schedule line is filled only when the schedule route is available; otherwise it is
        // hidden. A failed request or a parse exception both fall back to the "not loaded" text.
        if (a.routeAvailable("Jadwal")) a.homeSchedule { reply ->
            val detail = reply.takeIf(ApiReply::success)?.let { runCatching { ScheduleDetail.parse(it.json, a.companyTimeZone().toZoneId(), SystemClock.elapsedRealtime()) }.getOrNull() }
            scheduleText.text = detail?.let { "${it.title}  ·  ${it.hours}" } ?: "Jadwal belum dapat dimuat"
        } else scheduleText.visibility = View.GONE
        if (a.routeVisible("Absensi")) ui.add(hero, ui.button("Absen sekarang  →") { a.navigate("Absensi") }, top = 18)
        ui.add(b, hero); a.selfNotice()?.let { caption(b, it) }
        ui.add(b, ui.text("Kebutuhan Anda", 19f, ui.black, true), top = 26)
        shortcuts(b); stickyWarnings(b); BenefitsScreens(a, ui).dashboard(b)
        val today = a.companyToday()
        // minusDays(6) through today spans seven days inclusive, e.g. the 4th through the 10th.
        summary(b, today.minusDays(6), today, "Ritme 7 hari terakhir")
    }
    /**
     * Each triple is passed to TeknisiHub.homeShortcuts before ui.shortcutGrid lays the result
     * out.
     */
    private fun shortcuts(b: LinearLayout) = ui.shortcutGrid(
        b,
        TeknisiHub.homeShortcuts(
            listOf(
                Triple("Driver", "Driver", "car"),
                Triple("Lokasi langsung", "Lokasi tim", "location"),
                Triple("Jadwal", "Jadwal saya", "calendar"),
                Triple("Tugas saya", "Tugas saya", "calendar"),
                Triple("Riwayat absensi", "Kehadiran", "calendar"),
                Triple("Slip gaji", "Slip gaji", "wallet"),
                Triple("Cuti saya", "Cuti", "calendar"),
                Triple("Lembur saya", "Lembur", "calendar"),
                Triple("Kartu BPJS", "BPJS", "card"),
                Triple("Kartu ID", "Kartu ID", "card")
            )
        )
    )
    fun activities() {
        // Until modules are ready, shows the workspace sync screen instead of the page.
        if (!a.modulesReady()) { ui.workspaceSync("Aktivitas"); return }
        val b = page("Aktivitas saya", "Absensi, jadwal dan kebutuhan pribadi"); if (a.routeVisible("Absensi")) ui.option(b, "Absensi", a.routeSubtitle("Absensi", "Kamera langsung • wajah dan lokasi"), "scan") { a.navigate("Absensi") }
        shortcuts(b)
    }
    /**
     * Shows one month of attendance. stop(false) cancels the previous page's calls but keeps the
     * day cache, so switching months back and forth can be served from memory.
     */
    fun history(month: YearMonth=YearMonth.from(a.companyToday())) {
        stop(false); val b = page("Kalender kehadiran", monthLabel(month)); a.livePage { stop(true); history(month) }
        val heatCard = ui.card(); ui.add(b, heatCard); val heat=ui.col(); ui.add(heatCard, heat); val heatStatus=ui.text("Memuat catatan…", 11f, ui.muted); ui.add(heatCard, heatStatus, top=8); val detail=ui.col()
        // These refs are shared by the calendar's selection handler and the loadDays handler.
        // Each load update changes what a later tap on a date displays.
        val days = Ref.ObjectRef<Map<LocalDate, OwnDay>>().apply { element = mapOf() }; val historyMessage = Ref.ObjectRef<String?>(); val loading = Ref.BooleanRef().apply { element = true }
        val calendar = MonthCalendar(a, ui, month, selected = HistoryDateSelectedHandler(detail, days, this, loading, historyMessage))
        // Starts on today for the current month and on the 1st for any other month; the loadDays
        // callback uses the same rule.
        calendar.selection(if (month == YearMonth.from(a.companyToday())) a.companyToday() else month.atDay(1))
        // Changing month rebuilds the whole page for the new month.
        calendar.onMonth = { history(it) }
        ui.add(b, calendar, top=20)
        val legend=ui.row(); listOf(Triple("Tepat waktu", AttendancePalette.green, AttendancePalette.ink("ontime")), Triple("Terlambat", AttendancePalette.yellow, AttendancePalette.ink("late")), Triple("Tidak hadir", AttendancePalette.red, AttendancePalette.ink("absent"))).forEach { (label,color,ink)->
            val item=ui.row(); item.addView(View(a).apply { background=ui.shape(color,4) }, LinearLayout.LayoutParams(ui.dp(8),ui.dp(8))); item.addView(ui.text(label,10f,ink),LinearLayout.LayoutParams(-2,-2).apply{marginStart=ui.dp(5)}); legend.addView(item,LinearLayout.LayoutParams(0,-2,1f))
        }
        ui.add(b, legend, top=10)
        caption(b, "● Abu-abu: libur/cuti, belum lengkap, atau status lainnya. Status mengikuti perusahaan.")
        ui.add(b, detail, top=18)
        // Clears only the cache before rebuilding; the rebuild's own stop(false) cancels the old
        // calls.
        ui.add(b, ui.button("Muat ulang", false) { cache.clear(); history(month) }, top=14)
        val dates = EmployeePeriods.days(month, a.companyToday())
        loadDays(dates, HistoryLoadedHandler(days, historyMessage, loading, calendar, heat, this, heatStatus, dates, month, detail))
    }
    /**
     * Title precedence: the server's state for that day, then a future date, then still loading,
     * then a load error, and finally "no record". A day with a record always shows its state even
     * while a reload runs.
     */
    internal fun historySelected(detail: LinearLayout, days: Map<LocalDate, OwnDay>, loading: Boolean, historyError: String?, date: LocalDate) {
        detail.removeAllViews(); val day = days[date]; val card=ui.card(); ui.add(card, ui.text(date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM", Locale("id","ID"))),17f,ui.black,true))
        val title = day?.state ?: when { date > a.companyToday() -> "Tanggal mendatang"; loading -> "Memuat catatan…"; historyError != null -> "Catatan belum dapat dibaca"; else -> "Tidak ada catatan untuk tanggal ini" }
        ui.add(card, ui.text(title, 15f, AttendancePalette.ink(day?.serverStatus), true), top=12)
        day?.let {
            ui.add(card, ui.text(it.shift ?: when(it.kind){"off"->"Hari libur";"leave"->"Cuti";else->"Jadwal belum tersedia"}, 13f, ui.muted), top=10)
            val metrics = ui.row()
            metric(metrics, "Masuk", it.eventIn?.display ?: "Belum tercatat")
            metric(metrics, "Pulang", it.eventOut?.display ?: "Belum tercatat")
            ui.add(card, metrics, top=15)
            caption(card, "Status: ${it.state}" + (if (it.checkin && it.checkout) " • Masuk dan pulang tercatat" else ""))
            if (it.pastAbsentCutoff) caption(card, "Datang ${it.eventIn?.display ?: "—"}, melewati batas hadir" + (it.absentCutoffMinutes?.let { m -> " ($m menit)" } ?: ""))
            it.sessionNotes.forEach { note -> caption(card, note) }
            // A lateness of zero gets its own wording rather than "Terlambat 0 menit".
            it.lateMinutes?.let { minutes -> caption(card, if (minutes == 0) "Keterlambatan: 0 menit • sesuai perhitungan perusahaan" else "Terlambat $minutes menit • sesuai perhitungan perusahaan") }
            it.tolerance?.let { minutes -> caption(card, "Toleransi: $minutes menit") }
            listOf("Masuk" to it.eventIn, "Pulang" to it.eventOut).forEach { (label, event) -> event?.let { e -> caption(card, "$label: ${e.detail}") } }
            listOf("in" to it.eventIn, "out" to it.eventOut).forEach { (type, event) -> AttendanceNote.line(type, event?.note)?.let { line -> ui.add(card, ui.text(line, 12f, ui.muted).apply{maxLines=2; ellipsize=TextUtils.TruncateAt.END}, top=6) } }
            // Whole hours and remaining minutes, e.g. 30600 seconds gives 8 jam 30 menit.
            it.durationSeconds?.let { sec -> caption(card, "Durasi kerja: ${sec / 3600} jam ${sec % 3600 / 60} menit") }
            // An approved correction takes priority over the correction count; the count is shown
            // only when it is above zero.
            if (it.corrected) caption(card, "Memuat koreksi yang telah disetujui perusahaan") else if (it.correctionCount > 0) caption(card, "${it.correctionCount} catatan koreksi")
            // Shows only whichever of start and end exist, joined by an en dash, and nothing when
            // both are missing.
            listOfNotNull(it.start, it.end).takeIf { v -> v.isNotEmpty() }?.let { v -> caption(card, "Jadwal: " + v.joinToString(" – ") + (if (it.overnight) " • selesai hari berikutnya" else "")) }
        }
        ui.add(detail, card)
    }
    fun profile(me: JSONObject) {
        val b = page("Profil saya", a.companyName(), "Akun")
        val card = ui.card()
        val row = ui.row(); row.addView(ui.profileAvatar(70), LinearLayout.LayoutParams(ui.dp(70),ui.dp(70)))
        // The name starts from the session data and may be replaced by the fuller profile's name
        // when it loads.
        val nameView = ui.text(me.label("name"), 21f, ui.black, true); row.addView(nameView, LinearLayout.LayoutParams(0,-2,1f).apply { marginStart = ui.dp(15) }); ui.add(card,row); ui.add(b, card)
        val data = ui.card(); ui.add(b, data, top = 16); profileLoad(data, nameView)
        val today = a.companyToday()
        summary(b, today.withDayOfMonth(1), today, "Kehadiran bulan ini")
    }
    /**
     * ProfileLoadedHandler lists every field, "Belum diisi" where empty, or the message with a
     * retry.
     */
    internal fun profileLoad(data: LinearLayout, name: TextView) {
        data.removeAllViews(); caption(data, "Memuat profil perusahaan…")
        a.loadOwnProfile(ProfileLoadedHandler(data, this, name))
    }
    /**
     * Does nothing until interaction is ready. The month button reopens this page with the month
     * the user picks.
     */
    fun payslips(month: YearMonth=YearMonth.from(a.companyToday())) {
        if (!a.interactionReady()) return; val b = page("Slip gaji", a.companyName()); a.livePage { payslips(month) }
        ui.add(b, ui.button("${monthLabel(month)}  ⌄", false) { SelectionSheets.month(a, ui, month, PayslipsPeriodHandler(this)) }); val body=ui.col(); ui.add(b, body, top=18); ui.add(body, ui.text("Memuat slip final…", 13f, ui.muted))
        a.serviceRequest("/api/v1/payslips?limit=60", onResult = PayslipsReplyHandler(body, this, month))
    }
    /**
     * Shows the bundled drawable first and swaps in the company logo only when bytes arrive and
     * decode to a bitmap. The swap is posted with runOnUiThread because the callback thread is not
     * assumed.
     */
    internal fun logo(b: LinearLayout) { val row=ui.row(); val image=ImageView(a).apply { setImageResource(R.drawable.cygap_icon); scaleType=ImageView.ScaleType.FIT_CENTER; contentDescription="Logo perusahaan; Lumora sebagai cadangan" }; row.addView(image,LinearLayout.LayoutParams(ui.dp(48),ui.dp(48))); row.addView(ui.text(a.companyName(),16f,ui.black,true),LinearLayout.LayoutParams(0,-2,1f).apply{marginStart=ui.dp(12)}); ui.add(b,row); a.companyLogo { bytes -> if(bytes!=null){ val bitmap=android.graphics.BitmapFactory.decodeByteArray(bytes,0,bytes.size); if(bitmap!=null) a.runOnUiThread{ image.setImageBitmap(bitmap) } } } }
    fun payslip(item: PayslipRecord) {
        val b = page("Slip gaji", item.code, "Aktivitas"); a.livePage { a.showPayslip(item.id) }
        val card = ui.card(); logo(card); caption(card, "${item.from} — ${item.to}"); ui.add(card, ui.text(a.userName(), 19f, ui.black, true), top=22)
        val hero = ui.col().apply { setPadding(ui.dp(20),ui.dp(22),ui.dp(20),ui.dp(22)); background=ui.gradient(0xFF0B3650.toInt(),0xFF0A8494.toInt(),22) }
        ui.add(hero, ui.text("GAJI BERSIH", 10f, 0xFFBFE7EB.toInt(), true)); ui.add(hero, ui.text(ui.money(item.net), 31f, Color.WHITE, true), top=12); ui.add(card, hero, top=20)
        // Any status other than "paid" is shown as final.
        listOf("Penghasilan bruto" to ui.money(item.gross), "Potongan" to ui.money(item.deductions), "Status" to when(item.status){"paid"->"Dibayar";else->"Final"}).forEach { (k,v) -> val r=ui.row(); r.addView(ui.text(k,13f,ui.muted),LinearLayout.LayoutParams(0,-2,1f)); r.addView(ui.text(v,15f,ui.black,true)); ui.add(card,r,top=20) }
        item.paidAt?.let { caption(card, "Dibayar ${ui.companyTimestamp(it.toString())}") }; ui.add(b, card); Motion.enter(card)
        ui.add(b, ui.button("Unduh slip PDF  ↓") { a.exportPayslip(item) }, top=22)
        ui.add(b, ui.button("Pilih periode lain", false) { payslips() }, top=12)
    }
    /**
     * If warnings are visible but not available, shows a single link to the warnings page.
     * Otherwise lists active letters and re-polls every 30 seconds. The local token stops the poll
     * chain once stop bumps epoch.
     */
    private fun stickyWarnings(b: LinearLayout) {
        if (!a.routeVisible("Surat peringatan")) return
        val host=ui.col(); ui.add(b,host,top=6)
        if(!a.routeAvailable("Surat peringatan")) { ui.option(host,"Teguran & SP",a.routeSubtitle("Surat peringatan", ""),"bell"){a.navigate("Surat peringatan")}; return }
        loadStickyWarnings(epoch, host)
    }
    /**
     * One poll; StickyWarningsCallback redraws the host and schedules the next poll while the
     * generation is still current.
     */
    internal fun loadStickyWarnings(generation: Int, host: LinearLayout) {
        if (generation == epoch) read("/api/v1/sp/active", StickyWarningsCallback(host, this, generation))
    }
    /**
     * Pages through the letters twenty at a time from offset.
     */
    fun warnings(offset: Long=0) {
        stop(false); val b=page("Surat peringatan","Teguran dan SP milik Anda","Aktivitas"); a.livePage { warnings(offset) }; val body=ui.col(); ui.add(b,body); caption(body,"Memuat surat…")
        val employee = a.employeeId()
        read("/api/v1/sp/mine?limit=20&offset=$offset") { reply -> if (a.employeeId() == employee) WarningsReplyHandler(body, this, offset, employee)(reply) }
    }
    fun warningDetail(id:Long) { val b=page("Detail surat","Teguran / Surat Peringatan","Aktivitas"); a.livePage{stop(false); warningDetail(id)}; val body=ui.col(); ui.add(b,body); caption(body,"Memuat isi surat…")
        read("/api/v1/sp/detail?id=$id", WarningDetailCallback(body, this, id))
    }
}
