/*
 * Builds the benefits screens: a dashboard section and a full page that both load the employee's
 * BPJS cards into a host layout, plus a pay summary for a chosen month. load replaces the host's
 * children with a loading note, then with an error note, a retry button or the rendered cards once
 * the read returns. A card with no number that is marked editable opens a dialog. Saving there
 * posts the number and re-renders from the returned wallet. The pay summary lives in the companion
 * and rebuilds itself each time a month is picked.
 */
package id.fenrorel.app

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.os.PersistableBundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale

class BenefitsScreens(internal val activity: MainActivity, internal val ui: NativeUi) {
    fun dashboard(parent: LinearLayout) {
        if (!activity.bpjsAvailable()) return
        ui.add(parent, ui.text("Perlindungan Anda", 19f, ui.black, true), topMargin = 26)
        val host = ui.col(); ui.add(parent, host, topMargin = 12); load(host)
        if (activity.routeVisible("Slip gaji")) {
            val compensation = ui.card().apply {
                background = ui.gradient(0xFF0D354D.toInt(), 0xFF087E87.toInt(), 22)
            }
            ui.add(compensation, ui.text("GAJI & TUNJANGAN", 11f, 0xFFE5CC90.toInt(), true))
            ui.add(compensation, ui.text("Penghasilan dari perusahaan", 20f, Color.WHITE, true), topMargin = 10)
            ui.add(compensation, ui.text("Slip final dari perusahaan aktif Anda.", 13f, 0xFFDBEDF0.toInt()), topMargin = 10)
            val period = ui.col(); ui.add(compensation, period, topMargin = 12)
            // The pay summary starts at the month of the company's current date and can be changed
            // from its own picker.
            dashboardPeriod(period, this, YearMonth.from(activity.companyToday()))
            ui.add(compensation, ui.button("Buka gaji & tunjangan  →") { activity.navigate("Slip gaji") }, topMargin = 18)
            ui.add(parent, compensation, topMargin = 20)
        }
    }

    fun page() {
        val body = ui.surface("Kartu BPJS", activity.companyName(), true)
        ui.navigation("Beranda")
        val host = ui.col(); ui.add(body, host); load(host)
    }

    internal fun note(parent: LinearLayout, value: String) { ui.add(parent, ui.text(value, 12f, ui.muted), topMargin = 9) }

    /**
     * Shows a loading note, then replaces it from the read's callback; each outcome clears the
     * host first so notes never pile up.
     */
    internal fun load(host: LinearLayout) {
        host.removeAllViews(); note(host, "Memuat kartu perusahaan…")
        if (!activity.bpjsAvailable()) { host.removeAllViews(); note(host, "Sinkronkan layanan perusahaan untuk membuka kartu."); ui.add(host, ui.button("Sinkronkan layanan", false) { activity.reloadModules() }, topMargin = 10); return }
        val started = activity.backgroundRead("/api/v1/me/bpjs") { r ->
            host.removeAllViews()
            // A 404 with NOT_FOUND means the account is not linked yet, so it gets a fixed
            // explanation and no retry button, unlike other failures.
            if (r.status == 404 && r.errorCode == "NOT_FOUND") { note(host, "Kartu BPJS belum tersedia. Hubungi HR untuk menautkan akun ke data karyawan."); return@backgroundRead }
            // A successful response whose JSON fails to parse is handled the same as a failed
            // request.
            val wallet = if (r.success) runCatching { BpjsWallet.parse(r.json) }.getOrNull() else null
            if (wallet == null) { note(host, r.error ?: "Kartu BPJS belum dapat dibaca."); ui.add(host, ui.button("Muat ulang kartu", false) { load(host) }, topMargin = 10); return@backgroundRead }
            render(host, wallet)
        }
        // A null from backgroundRead means no read was started, so without this the loading note
        // would stay on screen.
        if (started == null) { host.removeAllViews(); note(host, "Kartu belum dapat dimuat. Buka kembali setelah layanan tersinkron.") }
    }

    /**
     * Also called after a successful fill with the wallet returned by the save, which avoids a
     * second read.
     */
    internal fun render(host: LinearLayout, wallet: BpjsWallet) {
        host.removeAllViews()
        activity.protectPersonalCards()
        wallet.cards.forEach { card ->
            val holder = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
            val cardView = BpjsCardView(activity, card, wallet.disclaimer).apply {
                elevation = ui.dp(3).toFloat()
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(view: View, outline: Outline) {
                        // The corner radius scales with width at 4.2 percent of it; a card 500
                        // pixels wide gets a 21-pixel radius.
                        outline.setRoundRect(0, 0, view.width, view.height, view.width * 0.042f)
                    }
                }
                clipToOutline = true
            }
            ui.add(holder, cardView); ui.add(host, holder, topMargin = 16)
            note(host, "Ketuk kartu untuk informasi • data perusahaan, belum diverifikasi")
            note(host, "${card.name} • ${card.company}")
            card.number?.let { number ->
                val label = if (card.type == "kesehatan") "Kesehatan" else "Ketenagakerjaan"
                ui.add(host, ui.button("Salin nomor $label", false) {
                    // Checked again at tap time because availability can change after the card was
                    // drawn.
                    if (!activity.interactionReady() || !activity.bpjsAvailable()) return@button
                    val clip = ClipData.newPlainText("Nomor peserta", card.number).also { item ->
                        item.description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
                    }
                    (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
                    Toast.makeText(activity, "Nomor disalin", Toast.LENGTH_SHORT).show()
                }, topMargin = 10)
                if (number.length != card.expectedDigits) note(host, "Lazimnya ${card.expectedDigits} digit — periksa lagi nomornya.")
            } ?: if (card.editable) {
                val label = if (card.type == "kesehatan") "Kesehatan" else "Ketenagakerjaan"
                ui.add(host, ui.button("Isi nomor $label", false) { fill(host, card) }, topMargin = 10)
            } else note(host, "Nomor belum diisi. Hubungi HR untuk melengkapinya.")
        }
        note(host, wallet.disclaimer)
        ui.add(host, ui.button("Perbarui kartu", false) { load(host) }, topMargin = 16)
    }

    private fun fill(host: LinearLayout, card: BpjsCard) {
        // Re-checks the card so a number that is already set cannot be entered again from a stale
        // button.
        if (!activity.interactionReady() || !activity.bpjsAvailable() || !card.editable || card.number != null) return
        val content = ui.col().apply { setPadding(ui.dp(22), ui.dp(8), ui.dp(22), ui.dp(12)) }
        note(content, "Setelah tersimpan, perubahan nomor harus melalui HR. Pastikan nomor peserta sesuai.")
        val input = ui.field(card.numberLabel, "").apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            // Twenty characters matches the server's upper bound; the lower bound of eight is
            // checked on save.
            filters = arrayOf(InputFilter.LengthFilter(20))
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        }
        ui.add(content, input, topMargin = 14)
        note(content, "Lazimnya ${card.expectedDigits} digit. Server menerima 8–20 digit.")
        val dialog = AlertDialog.Builder(activity).setTitle(card.title).setView(content)
            .setNegativeButton("Batal", null).setPositiveButton("Simpan nomor", null).create()
        activity.showAppDialog(dialog)
        // FLAG_SECURE keeps the dialog out of screenshots and screen recordings while the number
        // is typed.
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The positive button is built without a listener and wired here, so rejected input leaves
        // the dialog open; it is dismissed only once BpjsCard.fill accepts the text.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (!activity.interactionReady() || !activity.bpjsAvailable()) return@setOnClickListener
            val request = runCatching { BpjsCard.fill(card.type, input.text.toString().trim()) }.getOrNull()
            if (request == null) { input.error = "Isi 8–20 digit angka"; return@setOnClickListener }
            dialog.dismiss()
            activity.serviceRequest("/api/v1/me/bpjs/fill", request) { r ->
                val wallet = if (r.success) runCatching { BpjsWallet.parse(r.json) }.getOrNull() else null
                if (wallet != null) { render(host, wallet); Toast.makeText(activity, "Data kartu diperbarui", Toast.LENGTH_SHORT).show() }
                else { load(host); ui.message("Periksa status kartu", r.error ?: "Konfirmasi belum dapat dibaca. Status terbaru sedang dimuat; jangan kirim ulang sebelum memeriksanya.") }
            }
        }
    }

    companion object {
        private fun dashboardPeriodLine(screens: BenefitsScreens, rows: LinearLayout, text: String) =
            screens.ui.add(rows, screens.ui.text(text, 13f, 0xFFDBEDF0.toInt()), topMargin = 8)

        /**
         * Rebuilds the month button and the rows for one month; choosing a month in the sheet
         * calls this again on the same host with the new value.
         */
        private fun dashboardPeriod(periodHost: LinearLayout, screens: BenefitsScreens, month: YearMonth) {
            periodHost.removeAllViews()
            screens.ui.add(periodHost, screens.ui.button(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale("id", "ID"))) + "  ⌄", false) {
                SelectionSheets.month(screens.activity, screens.ui, month) { dashboardPeriod(periodHost, screens, it) }
            })
            val rows = screens.ui.col().also { screens.ui.add(periodHost, it, topMargin = 12) }
            // Without the payslip_own permission no request is made, and the route's subtitle is
            // shown instead.
            if (!screens.activity.canSelf("payslip_own")) {
                dashboardPeriodLine(screens, rows, screens.activity.routeSubtitle("Slip gaji", "Akses slip belum tersedia."))
                return
            }
            dashboardPeriodLine(screens, rows, "Memuat penghasilan…")
            // Fetches at most 60 payslips and filters them by month on the device, so a month not
            // covered by the returned slips shows as empty.
            screens.activity.backgroundRead("/api/v1/payslips?limit=60") { r ->
                rows.removeAllViews()
                val array = if (r.success) r.json.optJSONArray("items") else null
                if (array == null) {
                    dashboardPeriodLine(screens, rows, r.error ?: "Penghasilan belum dapat dimuat.")
                    return@backgroundRead
                }
                // Each item is parsed on its own, so a malformed item becomes null instead of
                // failing the whole list. With three items where the second is bad, parsed is a,
                // null, b; the warning line appears, and only a and b are matched against the
                // month.
                val parsed = List(array.length()) { runCatching { PayslipRecord.parse(array.getJSONObject(it)) }.getOrNull() }
                val monthly = parsed.filterNotNull().filter { EmployeePeriods.contains(it, month) }
                if (parsed.any { it == null }) dashboardPeriodLine(screens, rows, "Sebagian slip belum dapat dibaca.")
                if (monthly.isEmpty()) dashboardPeriodLine(screens, rows, "Belum ada slip final terbaca untuk periode ini.")
                if (monthly.isNotEmpty()) screens.activity.protectPersonalCards()
                monthly.forEach { slip ->
                    dashboardPeriodLine(screens, rows, "${slip.code} • ${slip.from} — ${slip.to}")
                    screens.ui.add(rows, screens.ui.text(screens.ui.money(slip.net), 26f, Color.WHITE, true), topMargin = 8)
                    dashboardPeriodLine(screens, rows, "Gaji bersih • Bruto ${screens.ui.money(slip.gross)} • Potongan ${screens.ui.money(slip.deductions)}")
                    screens.ui.add(rows, screens.ui.button("Lihat slip ${slip.code}", false) { screens.activity.showPayslip(slip.id) }, topMargin = 12)
                }
                dashboardPeriodLine(screens, rows, "Rincian nominal tunjangan belum tersedia di aplikasi.")
                dashboardPeriodLine(screens, rows, "Hingga 60 slip terakhir; pilih periode lain melalui daftar slip.")
            }
        }
    }
}
