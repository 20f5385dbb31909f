/*
 * Renders one loan's detail from a server payload into the given layout, then adds a repayment
 * form and a follow-up request for instalment data. The handler first checks that the payload
 * matches this member and this loan. It then adds the outstanding principal and the status, and
 * creates three child columns. Those columns, together with the schedule and payments taken from
 * the item, go to the repayment and instalment callbacks.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class LoanItemHandler(
    private val screens: KspScreens,
    private val id: Long,
    private val box: LinearLayout,
) : (JSONObject) -> Unit {
    override fun invoke(payload: JSONObject) {
        val item = payload.getJSONObject("item")
        // If the item belongs to another member or another loan id, require throws and nothing
        // below is rendered.
        require(KspContract.integer(item, "member_id", 1L) == screens.context!!.member && KspContract.integer(item, "id", 1L) == id)
        screens.cardText(box, "Sisa pokok", KspRp.rp(KspContract.integer(item, "outstanding_principal")))
        screens.note(box, "Status server: ${item.label("status")}")
        screens.kritis.kunci(box, item)
        // These columns are created in this order so the history, amortisation and payment
        // sections keep that order inside box.
        val riwayat = screens.ui.col().also { screens.ui.add(box, it) }
        val amortBox = screens.ui.col().also { screens.ui.add(box, it) }
        val bayarBox = screens.ui.col().also { screens.ui.add(box, it) }
        screens.kritis.amortisasi(amortBox, id)
        val schedule = item.records("schedule")
        val f = NativeForm(screens.activity, screens.ui, box)
        val amount = KspIsian.nominal(f, "Bayar rupiah bulat")
        // The order must match the labels passed to choose: Saldo anggota maps to saldo, Tunai to
        // cash, and QRIS to qris.
        val methods = listOf("saldo", "cash", "qris")
        val method = f.choose("Metode", listOf("Saldo anggota", "Tunai", "QRIS"))
        f.submit("Konfirmasi bayar", KspScreensLoanRepay(id, amount, methods, method, screens))
        val payments = item.records("payments")
        val address = "/anggota/pinjaman/angsuran?id=$id"
        screens.request(address, null, KspScreensLoanRiwayat(screens, riwayat, bayarBox, payments, schedule), KspScreensLoanAngsuran(screens, bayarBox, payments, riwayat, id, schedule))
    }
    companion object {
        /**
         * Writes one note per schedule entry with its due date, rupiah total and status. An empty
         * list gives a single placeholder note.
         */
        fun jadwalLama(schedule: List<JSONObject>, screens: KspScreens, riwayat: LinearLayout) {
            if (schedule.isEmpty()) screens.note(riwayat, "Jadwal belum tersedia.")
            schedule.forEach {
                screens.note(riwayat, "${it.label("due_date")} · ${KspRp.rp(KspContract.integer(it, "total"))} · ${it.label("status", fallback = "Lihat status pembayaran server")}")
            }
        }
    }
}
