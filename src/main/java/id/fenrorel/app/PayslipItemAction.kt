/*
 * Click handler that opens one payslip by passing the item's id to the activity.
 */
package id.fenrorel.app

internal class PayslipItemAction(private val ui: NativeUi, private val item: PayslipRecord) : () -> Unit {
            override fun invoke() {
                ui.activity.showPayslip(item.id)
            }
        }
