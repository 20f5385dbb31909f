/*
 * Opens the receipt for the reply's "id"; getLong throws when absent.
 */
package id.fenrorel.app

internal class ShowReceiptAction(private val activity: MainActivity, private val reply: ApiReply) : () -> Unit { override fun invoke() {
            activity.showAttendanceReceipt(reply.json.getLong("id"))
        } }
