/*
 * Handles an installment-history reply for loan id. It parses the JSON for the current member and
 * renders the result into riwayat. On any failure it clears riwayat, notes the error and shows the
 * older schedule view instead. It then renders payments into bayarBox.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspScreensLoanAngsuran(
    private val screens: KspScreens,
    private val bayarBox: LinearLayout,
    private val payments: List<JSONObject>,
    private val riwayat: LinearLayout,
    private val id: Long,
    private val schedule: List<JSONObject>,
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        runCatching {
            screens.angsuran(riwayat, KspAngsuran.parse(j, screens.context!!.member, id))
        }.onFailure { error ->
            riwayat.removeAllViews()
            screens.note(riwayat, "Riwayat angsuran tidak sah: ${error.message}")
            LoanItemHandler.jadwalLama(schedule, screens, riwayat)
        }
        // This runs after both the success path and the fallback path.
        screens.pembayaran(bayarBox, payments)
    }
}
