/*
 * Handles a payment status reply by checking that it is for the requested payment, completing the
 * stored intent on a final status, and redrawing the transaction with the payment attached.
 */
package id.fenrorel.app

import org.json.JSONObject

/**
 * Memperbarui layar transaksi dengan status pembayaran terbaru. Status akhir
 * menandai intent pembayaran selesai.
 */
internal class TransactionStatusCallback(
    private val id: Long,
    private val intentKey: String?,
    private val screens: KspScreens,
    private val item: JSONObject
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        val p = j.getJSONObject("item")
        // A reply for another id throws here, before the intent or screen is changed.
        require(KspContract.integer(p, "id", 1) == id)
        val terminal = p.optString("status") in setOf(
            "paid", "expired", "failed", "cancelled"
        )
        if (terminal && intentKey != null) {
            screens.store.completeIntent(intentKey)
        }
        // The item is copied through its string form, so put changes only the copy.
        screens.transaction(
            JSONObject(item.toString()).put("payment", p),
            intentKey
        )
    }
}
