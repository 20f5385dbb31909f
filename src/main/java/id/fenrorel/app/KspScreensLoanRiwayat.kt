/*
 * Handles a failed installment-history request. A 404 falls back quietly to the older schedule
 * view in riwayat. Any other status first adds a note with the safe error text. Payments are then
 * rendered into bayarBox.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspScreensLoanRiwayat(
    private val screens: KspScreens,
    private val riwayat: LinearLayout,
    private val bayarBox: LinearLayout,
    private val payments: List<JSONObject>,
    private val schedule: List<JSONObject>,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        if (r.status != 404)
            screens.note(riwayat, "Riwayat angsuran belum dapat dimuat: ${KspContract.safeError(r)}")
        LoanItemHandler.jadwalLama(schedule, screens, riwayat)
        screens.pembayaran(bayarBox, payments)
    }
}
