/*
 * Builds the screen section for one schedule notification. A card shows the publish time, the span
 * of notified dates and a month calendar that marks those dates. A history card below it fetches
 * one audit record at a time with a background read, and render lays out that record as before and
 * after summaries plus a collapsible list of changed fields. Tapping a calendar date reopens the
 * screen through the activity instead of updating these views in place.
 */
package id.fenrorel.app

import android.view.View
import android.widget.LinearLayout
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONObject

class ScheduleNotificationView(private val a: MainActivity, private val ui: NativeUi) {
    fun append(body: LinearLayout, item: JSONObject, target: ScheduleNotificationTarget, selected: LocalDate) {
        val card = ui.card()
        ui.add(card, ui.text("Jadwal yang diberitahukan", 18f, ui.black, true))
        ui.add(card, ui.text("Diterbitkan ${NotificationContract.published(item)}", 11f, ui.muted), top = 8)
        // target.dates must be non-empty, because first() throws otherwise. A single date shows
        // only that date. With three dates it shows the first date, then " – " with the last date
        // and "• 3 hari".
        ui.add(card, ui.text("${target.dates.first()}${target.dates.takeIf { it.size > 1 }?.let { " – ${it.last()} • ${it.size} hari" } ?: ""}\nPenanda emas menunjukkan tanggal pada notifikasi.", 12f, ui.muted), top = 10)
        // The tap callback passes the tapped date to a.openNotificationSchedule along with the
        // same item and target.
        val calendar = MonthCalendar(
            a,
            ui,
            YearMonth.from(selected),
        ) { date, _ -> a.openNotificationSchedule(item, target, date) }
        // Every notified date is highlighted, and selection then marks only the date this view was
        // opened with.
        calendar.highlighted = target.dates.toSet()
        calendar.selection(selected)
        ui.add(card, calendar, top = 12)
        ui.add(body, card, top = 18)

        val history = ui.card()
        ui.add(body, history, top = 16)
        val historyBody = ui.col()
        ui.add(history, ui.text("Perubahan sebelum → sesudah", 18f, ui.black, true))
        ui.add(history, historyBody, top = 12)
        // Replies from superseded loads are ignored.
        val loadVersion = intArrayOf(0)
        // Each call increments the shared counter and keeps its own copy. If load 1 and then load
        // 2 start, the reply for load 1 sees the counter at 2 and drops out before it touches
        // historyBody.
        fun loadAudit(id: Long) {
            loadVersion[0]++
            val version = loadVersion[0]
            // Removes the previous audit's output and shows the loading text until a reply
            // arrives.
            historyBody.removeAllViews()
            ui.add(historyBody, ui.text("Memuat catatan perubahan…", 13f, ui.muted))
            val request = a.backgroundRead("/api/v1/schedule/audit?id=$id") { reply ->
                if (loadVersion[0] != version) return@backgroundRead
                historyBody.removeAllViews()
                // runCatching turns a parse failure into null, so an unparseable payload and a
                // failed request end up in the same fallback.
                val audit = if (reply.success) {
                    runCatching { NotificationScheduleAudit.parse(reply.payload, id, target.dates) }.getOrNull()
                } else null
                // The fallback shows reply.error when there is one, or the generic message
                // otherwise. Retry calls loadAudit again with the same id, which starts a new
                // version.
                if (audit == null) {
                    ui.add(historyBody, ui.text(reply.error ?: "Rincian perubahan belum tersedia dalam format yang dapat dibaca. Jadwal terkini di atas tetap menjadi acuan.", 13f, ui.muted))
                    ui.add(historyBody, ui.button("Coba muat perubahan", false) { loadAudit(id) }, top = 12)
                } else render(historyBody, audit)
            }
            // When backgroundRead returns null, the permission message replaces the loading text.
            if (request == null) {
                historyBody.removeAllViews()
                ui.add(historyBody, ui.text("Catatan perubahan menunggu izin jadwal perusahaan.", 13f, ui.muted))
            }
        }
        // With no audit ids, only a static message is shown and no read is made.
        if (target.audits.isEmpty()) {
            ui.add(historyBody, ui.text("Rincian perubahan lama belum tersedia. Jadwal terkini di atas tetap menjadi acuan.", 13f, ui.muted))
        } else {
            // The chooser appears only when there is more than one audit. Picking entry i loads
            // target.audits[i], and any reply still pending for an older load is then discarded.
            if (target.audits.size > 1) {
                ui.add(history, ui.button("Pilih perubahan (${target.audits.size})", false) {
                    SelectionSheets.choose(
                        a,
                        ui,
                        "Catatan perubahan",
                        target.audits.map { "Perubahan #$it" },
                    ) { index -> loadAudit(target.audits[index]) }
                }, top = 14)
            }
            // The first audit id is always loaded as soon as the view opens.
            loadAudit(target.audits.first())
        }
        ui.add(body, ui.button("Detail pemberitahuan", false) { a.openNotificationDetail(item) }, top = 18)
    }

    /**
     * Appends one audit to body. The heading pairs the audit date with an operation label, and any
     * operation not listed reads as "Jadwal diperbarui".
     */
    private fun render(body: LinearLayout, audit: NotificationScheduleAudit) {
        ui.add(body, ui.text(
            "${audit.date} • ${
                when (audit.operation) {
                    "created" -> "Jadwal dibuat"
                    "published" -> "Jadwal diterbitkan"
                    "duty_changed" -> "Tempat kerja diubah"
                    "removed" -> "Jadwal dihapus"
                    else -> "Jadwal diperbarui"
                }
            }",
            13f,
            ui.red,
            true,
        ))
        // The before and after cards differ only in background colour and heading. renderSummary
        // turns a null snapshot into "Tidak ada jadwal".
        val before = ui.card().apply { background = ui.shape(0xfff1f5f8.toInt(), 18) }
        ui.add(before, ui.text("SEBELUM", 10f, ui.muted, true))
        ui.add(before, ui.text(renderSummary(audit.before), 17f, ui.black, true), top = 8)
        ui.add(body, before, top = 12)
        val after = ui.card().apply { background = ui.shape(0xffe4f5f2.toInt(), 18) }
        ui.add(after, ui.text("SESUDAH PERUBAHAN INI", 10f, ui.muted, true))
        ui.add(after, ui.text(renderSummary(audit.after), 17f, ui.black, true), top = 8)
        ui.add(body, after, top = 10)
        // The reason line is added only when audit.reason is non-null.
        audit.reason?.let { ui.add(body, ui.text("Alasan: $it", 13f, ui.black), top = 10) }
        ui.add(
            body,
            ui.text("Catatan ini adalah potret saat perubahan diterbitkan. Jadwal dapat berubah lagi; gunakan jadwal terkini di atas sebagai acuan.", 12f, ui.muted),
            top = 12,
        )
        // The field-level changes start hidden and are shown only through the toggle button below.
        val changes = ui.col().apply { visibility = View.GONE }
        // Any field key not in this map is shown as the raw key.
        val labels = mapOf(
            "kind" to "Jenis jadwal", "status" to "Status", "shift_id" to "ID shift",
            "shift_name" to "Nama shift", "shift_code" to "Kode shift", "start_time" to "Jam masuk",
            "end_time" to "Jam pulang", "break_min" to "Istirahat (menit)", "overnight" to "Selesai hari berikutnya",
            "duty_mode" to "Aturan lokasi", "duty_label" to "Tempat masuk", "duty_location_id" to "ID lokasi",
            "duty_location_name" to "Nama lokasi", "duty_lat" to "Latitude masuk", "duty_lng" to "Longitude masuk",
            "duty_radius_m" to "Radius masuk (m)", "duty_end_same" to "Pulang di tempat yang sama",
            "duty_end_label" to "Tempat pulang", "duty_end_lat" to "Latitude pulang",
            "duty_end_lng" to "Longitude pulang", "duty_end_radius_m" to "Radius pulang (m)",
        )
        audit.changes.forEach { change ->
            ui.add(changes, ui.text(labels[change.field] ?: change.field, 12f, ui.muted, true), top = 14)
            ui.add(changes, ui.text("${change.before}  →  ${change.after}", 14f, ui.black), top = 5)
        }
        // An empty change list still puts a message in the panel, so opening it never shows a
        // blank block.
        if (audit.changes.isEmpty()) ui.add(changes, ui.text("Tidak ada perbedaan bidang dalam catatan ini.", 13f, ui.muted))
        ui.add(body, ui.button("Lihat / tutup seluruh rincian", false, {
            // Switches between VISIBLE and GONE, and animates only when the panel opens.
            changes.visibility = if (changes.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            if (changes.visibility == View.VISIBLE) Motion.enter(changes)
        }), top = 14)
        ui.add(body, changes, top = 8)
        Motion.enter(body)
    }

    /**
     * The title is shift_name when it is a non-blank string. Otherwise it comes from kind: "off"
     * gives Libur, "leave" gives Cuti, and anything else gives Jadwal kerja.
     */
    private fun renderSummary(value: JSONObject?): String {
        if (value == null) return "Tidak ada jadwal"
        val title = (value.opt("shift_name") as? String)
            ?.takeIf { it.isNotBlank() }
            ?: when (value.optString("kind")) {
                "off" -> "Libur"
                "leave" -> "Cuti"
                else -> "Jadwal kerja"
            }
        // Keeps whichever of start_time and end_time are strings. "08:00" and "17:00" give "08:00
        // – 17:00", one value stands alone, and with neither the blank line is filtered out.
        val times = listOf("start_time", "end_time").mapNotNull { value.opt(it) as? String }.joinToString(" – ")
        // The overnight suffix is added after the whole joined string, only when overnight is
        // exactly Boolean true. It therefore follows the times, or the title when there are no
        // times.
        return listOf(title, times).filter(String::isNotBlank).joinToString("\n") +
            if (value.opt("overnight") == true) " • selesai hari berikutnya" else ""
    }
}
