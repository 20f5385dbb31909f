/*
 * Builds the native driver screens: home, task creation, receipt photo upload and list, incident
 * report form and history. Every screen starts through frame(), which clears the previous screen's
 * state before drawing. Clearing stops polling, cancels any location lookup, releases the photo
 * set and increments epoch. request() drops replies whose captured epoch no longer matches, so a
 * reply for an abandoned screen never touches the new one. submit() adds a busy flag that blocks a
 * second write while one is outstanding, and back() and resume() respect it; page lets resume()
 * reload the list screens and back() return to home.
 */
package id.fenrorel.app

import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalTime

/** Native driver workflow. Client screens use only /api/v1/driver. */
internal class DriverScreens(private val activity: MainActivity, private val ui: NativeUi) {
    /**
     * Runnables posted here run on the UI thread; used for the 5-second receipt polling.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The pending receipt poll, kept so pause() can remove it from the handler.
     */
    private var poll: Runnable? = null
    /**
     * Cancel function from TaskEvidence.locate while an incident location lookup runs; cleared by
     * its callback or by pause().
     */
    private var cancelLocation: (() -> Unit)? = null
    /**
     * Photo set of the current form, kept so clear() can release it.
     */
    private var photos: PhotoSetView? = null
    /**
     * The "driver" object from /me; createTask reads "pro", photo limits and incident levels come
     * from it, and it stays empty until home() succeeds.
     */
    private var config = JSONObject()
    /**
     * Screen generation; clear() increments it, and request() and loadReceipts() compare a
     * captured value to discard stale work.
     */
    private var epoch = 0
    /**
     * True while a submit() is outstanding; reset by its reply or by clear().
     */
    private var busy = false
    private var page = "home"

    /**
     * Unlike clear(), pause() leaves epoch alone, so requests already sent still deliver to the
     * current screen.
     */
    fun pause() { poll?.let(handler::removeCallbacks); poll = null; cancelLocation?.invoke(); cancelLocation = null }
    /**
     * Resetting busy here matters because a submit whose reply is dropped by the epoch check would
     * otherwise leave busy set.
     */
    fun clear() { pause(); epoch += 1; photos?.release(); photos = null; busy = false }
    /**
     * Only the two list screens reload on resume; form pages are left untouched so typed input
     * survives.
     */
    fun resume() { if (busy) return; when (page) { "receipts" -> receipts(); "incidents" -> incidents() } }
    /**
     * Returns true when the press is consumed: swallowed while a submit is in flight, or turned
     * into a return to home; false on home lets the caller handle it.
     */
    fun back(): Boolean {
        if (busy) return true
        if (page == "home") return false
        home(); return true
    }

    private fun frame(title: String, sub: String = "Driver"): LinearLayout {
        clear()
        return ui.surface(title, sub, true).also { ui.navigation("Layanan") }
    }

    /**
     * Example: receipts are opened at epoch 3, the user goes home (epoch 4), and the late reply
     * carrying e=3 is ignored.
     */
    private fun request(path: String, body: JSONObject? = null, done: (ApiReply) -> Unit) {
        val e = epoch
        activity.driverRequest(path, body) { reply -> if (e == epoch) done(reply) }
    }
    private fun error(reply: ApiReply) = ui.message("Belum dapat dilanjutkan", reply.error ?: "Coba lagi setelah koneksi pulih.")

    /**
     * Loads /me; a failure shows the error with a retry button, and a driver that is not enabled
     * hides the driver section entirely.
     */
    fun home() {
        val b = frame("Driver", "Perjalanan, nota dan laporan Anda"); page = "home"
        val text = ui.text("Menyinkronkan layanan driver…", 14f, ui.muted); ui.add(b, text)
        request("/api/v1/driver/me") { reply ->
            if (!reply.success) { text.text = reply.error; ui.add(b, ui.button("Coba lagi", false) { home() }, top = 16); return@request }
            config = reply.json.optJSONObject("driver") ?: JSONObject()
            // opt() compared with true passes only a JSON boolean true, so a string or number in
            // either field hides the driver section.
            if (config.opt("enabled") != true || config.opt("is_driver") != true) { activity.hideDriver(); return@request }
            b.removeAllViews()
            ui.add(b, ui.card().apply {
                ui.add(this, ui.text("Siap menjalankan tugas", 22f, ui.black, true))
                ui.add(this, ui.text("Buat perjalanan, kirim nota dan laporkan kondisi kendaraan.", 14f, ui.muted), top = 10)
            })
            ui.add(b, ui.button("Buat tugas perjalanan") { createTask() }, top = 20)
            ui.option(b, "Tugas saya", OwnTaskEntry.driverSubtitle(activity.ownTaskEntry()), "calendar") { activity.navigate("Tugas saya") }
            ui.option(b, "Foto nota", "Kirim beberapa foto, pantau hasil pembacaan", "camera") { receipts() }
            ui.option(b, "Lapor kecelakaan", "Kondisi kendaraan dan kemampuan melanjutkan", "shield") { incidentForm() }
            ui.option(b, "Riwayat kejadian", "Laporan Anda selama 30 hari terakhir", "clock") { incidents() }
        }
    }

    private fun createTask() {
        val b = frame("Tugas perjalanan baru"); page = "create"
        val form = NativeForm(activity, ui, b)
        val title = form.text("Tujuan / pekerjaan")
        val date = form.date("Tanggal", activity.companyToday().toString())
        // Default start is the current company-zone time cut to minutes, e.g. 08:42:37.5 becomes
        // "08:42".
        val start = form.time("Jam mulai", LocalTime.now(activity.companyTimeZone().toZoneId()).withSecond(0).withNano(0).toString())
        val end = form.time("Jam selesai (opsional, kosong = saat lapor)")
        ui.add(b, ui.button("Kosongkan jam selesai", false) { end.setText("") }, top = 10)
        val pro = config.opt("pro") == true
        val location = if (pro) form.text("Nama tujuan (opsional)") else null
        val lat = if (pro) form.text("Lintang tujuan (opsional)", numbers = true) else null
        val lng = if (pro) form.text("Bujur tujuan (opsional)", numbers = true) else null
        val track = if (pro) form.check("Minta berbagi lokasi selama tugas") else null
        if (pro) ui.add(b, ui.text("Berbagi lokasi tetap memerlukan persetujuan saat tugas dimulai. Koordinat tujuan boleh dikosongkan.", 12f, ui.muted), top = 12)
        // Validation failures throw IllegalArgumentException carrying the user-facing text for
        // form.submit to handle.
        form.submit("Buat tugas") {
            val cleanTitle = title.text.trim()
            // The trimmed title must be 1 to 160 characters, so whitespace-only input fails.
            if (cleanTitle.length !in 1..160) throw IllegalArgumentException("Isi pekerjaan, maksimal 160 karakter.")
            val taskDate = LocalDate.parse(date.text.toString())
            // Both ends are inclusive in company time: today and today plus 60 days pass, while
            // yesterday and day 61 fail.
            if (taskDate.isBefore(activity.companyToday()) || taskDate.isAfter(activity.companyToday().plusDays(60))) throw IllegalArgumentException("Pilih hari ini sampai 60 hari ke depan.")
            val range = OwnTaskTime.body(start.text.toString(), end.text.toString())
            val body = JSONObject().put("title", title.text.toString().trim()).put("task_date", taskDate.toString())
                .put("start_time", range.getString("start_time")).put("end_time", range.get("end_time"))
            if (pro) {
                body.put("location_name", location!!.text.toString()).put("track_location", track!!.isChecked)
                val latEmpty = lat!!.text.isBlank(); val lngEmpty = lng!!.text.isBlank()
                // Coordinates are sent unless both fields are left blank.
                if (!latEmpty || !lngEmpty) {
                    val latitude = lat.text.toString().toDouble(); val longitude = lng.text.toString().toDouble()
                    // Example: -6.2 and 106.8 pass; a latitude of 95 fails, and 0,0 is also
                    // rejected.
                    val valid = latitude in -90.0..90.0 && longitude in -180.0..180.0 && !(latitude == 0.0 && longitude == 0.0)
                    if (!valid) throw IllegalArgumentException("Koordinat tujuan tidak valid.")
                    body.put("lat", latitude).put("lng", longitude)
                }
            }
            submit("/api/v1/driver/tasks", body) { reply ->
                val id = reply.json.optLong("id")
                // optLong() yields 0 when "id" is missing, which falls back to home instead of
                // opening a task.
                if (id > 0) activity.openTask(TaskTarget(id, activity.activeCompanyId(), false, taskDate)) else home()
            }
        }
    }

    private fun submit(path: String, body: JSONObject, done: (ApiReply) -> Unit) {
        // A second tap while busy is silently ignored.
        if (busy) return; busy = true
        request(path, body) { reply -> busy = false; if (reply.success) done(reply) else error(reply) }
    }

    private fun photoForm(b: LinearLayout, key: String, absoluteLimit: Int): PhotoSetView =
        PhotoSetView(activity, ui, DriverRules.photoLimit(config, key, absoluteLimit)).also {
            photos = it; ui.add(b, it, top = 18)
        }

    private fun uploadReceipts() {
        val b = frame("Kirim foto nota"); page = "upload"
        val form = NativeForm(activity, ui, b)
        ui.add(b, ui.text("Foto harus jelas. Satu foto dapat berisi beberapa nota. Hasil dibaca setelah foto diterima.", 14f, ui.muted))
        val set = photoForm(b, "max_receipt_photos", 10)
        val note = form.text("Catatan (opsional)", long = true)
        form.submit("Kirim foto nota") {
            // Requires at least one photo and no photo still being prepared; the note is capped at
            // 255 characters.
            if (set.preparing || set.count() <= 0) throw IllegalArgumentException("Pilih minimal satu foto dan tunggu persiapannya.")
            if (note.text.length > 255) throw IllegalArgumentException("Catatan maksimal 255 karakter.")
            val body = JSONObject().put("photos_base64", set.encoded()).put("note", note.text.toString())
            submit("/api/v1/driver/receipts", body) { reply -> receipts(); ui.message("Foto terkirim", reply.json.label(arrayOf("message"))) }
        }
    }

    private fun receipts() {
        val b = frame("Foto nota", "3 hari terakhir • Driver"); page = "receipts"
        ui.add(b, ui.button("Tambah foto nota") { uploadReceipts() })
        val list = ui.col().also { ui.add(b, it, top = 18) }
        // The epoch captured here ties the whole poll chain to this screen.
        val e = epoch; loadReceipts(e, list)
    }
    private fun loadReceipts(e: Int, list: LinearLayout) {
        // The chain ends once the screen changes or interaction is not ready; pause() separately
        // removes any poll already posted.
        if (e != epoch || !activity.interactionReady()) return
        request("/api/v1/driver/receipts?days=3") { reply ->
            if (!reply.success) { if (list.childCount == 0) ui.add(list, ui.text(reply.error ?: "Belum tersinkron", 14f, ui.muted)) else poll = Runnable { loadReceipts(e, list) }.also { handler.postDelayed(it, 5_000) }; return@request }
            // Each successful load rebuilds the list from scratch.
            list.removeAllViews(); val items = reply.json.records("items")
            if (items.isEmpty()) ui.add(list, ui.text("Belum ada nota dalam tiga hari terakhir.", 16f, ui.muted))
            items.forEach { taskPhoto ->
                ui.add(list, ui.card().apply {
                    ui.add(this, ui.text(taskPhoto.label(arrayOf("status_label")), 17f, ui.black, true))
                    ui.add(this, ui.text("${taskPhoto.label(arrayOf("sent_at"))} • ${activity.companyTimeZone().id}", 11f, ui.muted), top = 7)
                    taskPhoto.label(arrayOf("reader_note"), "").takeIf { it.isNotBlank() }?.let { ui.add(this, ui.text(it, 12f, ui.muted), top = 10) }
                    ui.add(this, ui.button("Lihat foto", false) { image(taskPhoto.label(arrayOf("image_api_url"))) }, top = 10)
                    taskPhoto.records("receipts").forEach { receipt ->
                        val cancelled = receipt.opt("cancelled") == true; val duplicate = !receipt.isNull("duplicate_of")
                        ui.add(this, ui.text("${receipt.label(arrayOf("merchant"))}\n${ui.money(receipt.optLong("total"))}", 15f, ui.black, true).also { if (cancelled) it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }, top = 16)
                        val info = listOf(receipt.label(arrayOf("category_label")), receipt.label(arrayOf("task_match_label"), "")).filter(String::isNotBlank).joinToString(" • ")
                        ui.add(this, ui.text(info, 12f, ui.muted), top = 7)
                        // When a receipt is both cancelled and a duplicate, the cancelled text
                        // wins.
                        if (duplicate || cancelled) ui.add(this, ui.text(if (cancelled) "Dibatalkan • tidak dihitung" else "Nota ganda • tidak dihitung", 12f, ui.red), top = 6)
                        ui.add(this, ui.button(if (cancelled) "Pulihkan nota" else "Batalkan nota", false) {
                            ui.confirm(if (cancelled) "Pulihkan nota?" else "Batalkan nota?", receipt.label(arrayOf("merchant")), "Lanjutkan", {
                                // The same endpoint both cancels and restores, with cancel set to
                                // the negation of the current state, and the list reloads on
                                // success.
                                submit("/api/v1/driver/receipts/cancel", JSONObject().put("receipt_id", receipt.getLong("id")).put("cancel", !cancelled).put("reason", "Dibatalkan oleh pemilik nota")) { receipts() }
                            })
                        }, top = 10)
                    }
                }, top = 12)
            }
            // Each reply posts at most one follow-up, so polling continues only while
            // DriverRules.shouldPoll stays true.
            if (DriverRules.shouldPoll(items)) poll = Runnable { loadReceipts(e, list) }.also { handler.postDelayed(it, 5_000) }
        }
    }
    /**
     * The dialog opens at once with an empty view and the bitmap fills in later; a null bitmap
     * shows a message instead.
     */
    private fun image(path: String) {
        val view = ImageView(activity).apply { adjustViewBounds = true; scaleType = ImageView.ScaleType.FIT_CENTER }
        val dialog = AlertDialog.Builder(activity).setTitle("Foto laporan").setView(view).setPositiveButton("Tutup", null).create()
        activity.showAppDialog(dialog)
        activity.driverImage(path) { bitmap -> if (bitmap != null) view.setImageBitmap(bitmap) else ui.message("Foto belum dimuat", "Periksa koneksi dan akses laporan.") }
    }

    /**
     * Two send paths share one form: the submit button tries to attach a location, and the extra
     * button sends without one.
     */
    private fun incidentForm() {
        val b = frame("Lapor kecelakaan"); page = "incident"
        val form = NativeForm(activity, ui, b)
        ui.add(b, ui.text("Utamakan keselamatan dan berhenti di tempat aman sebelum mengisi laporan.", 14f, ui.muted))
        val levels = config.records("incident_levels")
        val level = form.choose("Tingkat kerusakan", levels.map { "${it.label(arrayOf("label"))} • ${it.label(arrayOf("hint"))}" })
        val canContinue = form.choose("Masih dapat melanjutkan?", listOf("Ya, masih dapat melanjutkan", "Tidak, hentikan jadwal hari ini"))
        val note = form.text("Keterangan kejadian", long = true)
        val set = photoForm(b, "max_incident_photos", 12)
        form.submit("Kirim laporan kejadian") {
            // An index outside the choices means nothing has been picked yet.
            if (level.index !in levels.indices || canContinue.index !in 0..1) throw IllegalArgumentException("Pilih kerusakan dan kemampuan melanjutkan.")
            if (set.preparing) throw IllegalArgumentException("Tunggu foto selesai disiapkan.")
            val canGo = canContinue.index == 0
            ui.confirm("Kirim laporan?", if (canGo) "Laporan dikirim ke atasan." else "Semua jadwal Anda hari ini yang belum selesai akan dibatalkan oleh server. Job sistem lapangan luar tetap dipertahankan.", "Kirim") {
                val body = JSONObject().put("level", levels[level.index].getString("key")).put("can_continue", if (canGo) 1 else 0).put("note", note.text.toString()).put("photos_base64", set.encoded())
                // cancelLocation is stored so pause() or clear() can stop the lookup; each key of
                // a non-null fix is copied into the body, and a null fix sends without
                // coordinates.
                activity.requestTaskLocation { cancelLocation = TaskEvidence.locate(activity) { fix, _ ->
                    cancelLocation = null
                    fix?.keys()?.forEach { k -> body.put(k, fix.get(k)) }
                    // Location sessions of tasks the server cancelled are stopped before the
                    // history opens.
                    submit("/api/v1/driver/incidents", body) { reply -> stopCancelled(reply.json); incidents(); ui.message("Laporan terkirim", "${reply.json.label(arrayOf("message"))}\nPeriksa Tugas saya untuk jadwal terbaru.") }
                } }
            }
        }
        ui.add(b, ui.text("Lokasi membantu laporan. Jika izin belum diberikan, Anda dapat mengirim tanpa koordinat dari tombol berikut.", 12f, ui.muted), top = 18)
        ui.add(b, ui.button("Kirim tanpa lokasi", false) {
            // Same checks as the submit path, but reported by a message because this button is not
            // run by form.submit.
            if (level.index !in levels.indices || canContinue.index !in 0..1 || set.preparing) { ui.message("Periksa isian", "Pilih tingkat kerusakan dan kemampuan melanjutkan."); return@button }
            val canGo = canContinue.index == 0
            ui.confirm("Kirim tanpa lokasi?", if (canGo) "Laporan dikirim ke atasan tanpa koordinat." else "Jadwal hari ini yang belum selesai akan dibatalkan. Job sistem luar tetap dipertahankan.", "Kirim") {
                val body = JSONObject().put("level", levels[level.index].getString("key")).put("can_continue", if (canGo) 1 else 0).put("note", note.text.toString()).put("photos_base64", set.encoded())
                submit("/api/v1/driver/incidents", body) { reply -> stopCancelled(reply.json); incidents(); ui.message("Laporan terkirim", reply.json.label(arrayOf("message"))) }
            }
        }, top = 10)
    }
    /**
     * Rows may be objects carrying id or task_id, or plain numbers; anything else becomes 0 and is
     * skipped, e.g. [{"task_id":7}, 9, "x"] stops tasks 7 and 9.
     */
    private fun stopCancelled(json: JSONObject) { json.optJSONArray("cancelled_tasks")?.let { rows -> for (i in 0 until rows.length()) { val value = rows.opt(i); val id = if (value is JSONObject) value.optLong("id", value.optLong("task_id")) else (value as? Number)?.toLong() ?: 0L; if (id > 0) TaskLocationSession.stop(id, "Tugas dibatalkan") } } }

    /**
     * History loads once with no polling; on failure only the error dialog appears and the
     * new-report button remains.
     */
    private fun incidents() {
        val b = frame("Riwayat kejadian", "30 hari terakhir • Driver"); page = "incidents"
        ui.add(b, ui.button("Lapor kejadian baru") { incidentForm() })
        request("/api/v1/driver/incidents?days=30") { reply ->
            if (!reply.success) { error(reply); return@request }
            val items = reply.json.records("items")
            if (items.isEmpty()) ui.add(b, ui.text("Belum ada laporan kejadian.", 16f, ui.muted), top = 24)
            items.forEach { item -> ui.add(b, ui.card().apply {
                ui.add(this, ui.text(item.label(arrayOf("level_label")), 18f, ui.black, true))
                ui.add(this, ui.text("${item.label(arrayOf("created_at"))} • ${activity.companyTimeZone().id}", 11f, ui.muted), top = 8)
                ui.add(this, ui.text(item.label(arrayOf("note"), "Tanpa catatan"), 14f, ui.black), top = 12)
                // Anything other than a boolean true shows the red not-continuing text.
                ui.add(this, ui.text(if (item.opt("can_continue") == true) "Masih dapat melanjutkan" else "Tidak melanjutkan perjalanan", 12f, ui.red), top = 10)
                // Photo buttons are numbered from 1 in server order.
                item.records("photos").forEachIndexed { index, file -> ui.add(this, ui.button("Foto ${index + 1}", false) { image(file.label(arrayOf("image_api_url"))) }, top = 9) }
            }, top = 16) }
        }
    }
}
