/*
 * Handles one receipt reply in a chain that walks a list of message ids, then requests the next
 * index.
 */
package id.fenrorel.app

import android.widget.TextView

internal class RefreshSignalsNext(
    private val screens: IChatScreens,
    private val message: Long,
    private val index: Int,
    private val ids: List<Long>,
    private val id: Long,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // A failed reply or a parse error leaves receipt null, so the stored state and the view
        // stay unchanged.
        val receipt = runCatching { if (r.success) ChatReceipt.parse(r.json, message) else null }.getOrNull()
        if (receipt != null) screens.receiptStates[message] = receipt
        (screens.receiptViews[message])?.run {
            if (receipt != null) {
                text = receipt.mark
                contentDescription = receipt.label
                setTextColor(if (receipt == ChatReceipt.READ) 0xFF0078B8.toInt() else 0xFF637987.toInt())
            }
        }
        // Advances whatever the outcome, so one failure does not stall the chain.
        IChatScreens.refreshSignalsNext(ids, screens, id, index + 1)
    }
}
