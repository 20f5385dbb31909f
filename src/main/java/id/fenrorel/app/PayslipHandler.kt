/*
 * Shows a payslip only when the reply succeeds, the slip parses and its id matches the requested
 * one; otherwise it shows an error with a payslip action.
 */
package id.fenrorel.app

internal class PayslipHandler(private val id: Long, private val activity: MainActivity) : (ApiReply) -> Unit {
            override fun invoke(r: ApiReply) {
                val slipJson = if (r.success) r.json.optJSONObject("slip") else null
                // A parse exception becomes null, so a malformed slip reaches the error branch.
                val slip = slipJson?.let { runCatching { PayslipRecord.parse(it) }.getOrNull() }
                if (slip != null && slip.id == id) activity.employee.payslip(slip)
                else activity.ui.error("Slip gaji", r.error ?: "Slip tidak tersedia atau format belum sesuai.", OpenPayslipAction(activity))
            }
        }
