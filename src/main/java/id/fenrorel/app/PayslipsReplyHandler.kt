/*
 * Renders a payslip reply into the list. It clears the list and shows a retry option when the
 * reply failed or lacks an items array. Otherwise it parses each item, keeps those within the
 * chosen month and draws one card per slip, each with a button that opens it. An empty result gets
 * a single placeholder card instead.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import java.time.YearMonth

internal class PayslipsReplyHandler(
    private val list: LinearLayout,
    private val screens: EmployeeScreens,
    private val month: YearMonth,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        list.removeAllViews()
        // A successful reply without an "items" array is treated the same as a failure.
        val items = if (r.success) r.json.optJSONArray("items") else null
        if (items == null) {
            screens.ui.option(list, "Slip belum dapat dimuat", r.error ?: "Format data belum dapat dibaca.", "refresh",
                PayslipsRetryAction(screens, month))
            return
        }
        // Unreadable items become null so they are reported instead of shown as zero.
        val parsed = (0 until items.length()).map { runCatching { PayslipRecord.parse(items.getJSONObject(it)) }.getOrNull() }
        // Slips outside the selected month are dropped silently, unlike parse failures, which get
        // a caption.
        val slips = parsed.filterNotNull().filter { EmployeePeriods.contains(it, month) }
        if (parsed.any { it == null }) screens.caption(list, "Sebagian slip belum dapat dibaca. Data tidak ditampilkan sebagai nol.")
        if (slips.isEmpty()) {
            val card = screens.ui.card()
            screens.ui.add(card, screens.ui.icon("wallet", screens.ui.red, 38)); screens.ui.add(card, screens.ui.text("Belum ada slip terbaca", 21f, screens.ui.black, true), top = 18)
            screens.caption(card, "${screens.monthLabel(month)} • pilih periode lain atau tunggu perusahaan menerbitkan slip final.")
            screens.ui.add(list, card)
        }
        for (slip in slips) {
            val card = screens.ui.card(); screens.logo(card)
            // Any status other than "paid" is labelled as a final slip.
            screens.ui.add(card, screens.ui.text(if (slip.status == "paid") "SUDAH DIBAYAR" else "SLIP FINAL", 11f, 0xFF05877E.toInt(), true), top = 16)
            screens.ui.add(card, screens.ui.text(screens.ui.money(slip.net), 29f, screens.ui.black, true), top = 10)
            screens.caption(card, "Gaji bersih • ${slip.code}"); screens.caption(card, "${slip.from} — ${slip.to}")
            screens.ui.add(card, screens.ui.button("Lihat slip & unduh PDF", onTap = PayslipOpenAction(screens, slip)), top = 20)
            // Each card gets a top margin of 12 and an entry animation.
            screens.ui.add(list, card, top = 12); Motion.enter(card)
        }
        screens.caption(list, "Menampilkan hingga 60 periode terakhir yang diterbitkan perusahaan.")
    }
}
