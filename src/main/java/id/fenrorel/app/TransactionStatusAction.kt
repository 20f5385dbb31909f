/*
 * Requests the status of one payment by id and passes the reply to TransactionStatusCallback,
 * carrying the intent key and transaction item along.
 */
package id.fenrorel.app

import org.json.JSONObject

/** Meminta status pembayaran sekali dan menampilkan hasilnya. */
internal class TransactionStatusAction(
    private val screens: KspScreens,
    private val id: Long,
    private val intentKey: String?,
    private val item: JSONObject
) : () -> Unit {
    override fun invoke() = screens.request(
        "/payments/status?id=$id", done = TransactionStatusCallback(
            id, intentKey, screens, item
        )
    )
}
