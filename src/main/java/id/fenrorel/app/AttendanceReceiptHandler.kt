/*
 * Shows an attendance receipt only when the reply succeeds and its receipt id matches the
 * requested id; otherwise it shows an error with an attendance action.
 */
package id.fenrorel.app

internal class AttendanceReceiptHandler(private val id: Long, private val activity: MainActivity) : (ApiReply) -> Unit {
            override fun invoke(r: ApiReply) {
                val receipt = r.json.optJSONObject("receipt")
                // A missing receipt object or a different id takes the error branch.
                if (r.success && receipt != null && receipt.optLong("id") == id) activity.ui.attendanceReceipt(receipt)
                else activity.ui.error("Bukti kehadiran", r.error ?: "Bukti belum dapat dibaca. Absensi yang sudah dikonfirmasi tetap tercatat.", OpenAttendanceAction(activity))
            }
        }
