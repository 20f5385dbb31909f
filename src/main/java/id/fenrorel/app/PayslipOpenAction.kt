/*
 * Tap action that opens the payslip screen for one slip's id.
 */
package id.fenrorel.app

internal class PayslipOpenAction(
    private val screens: EmployeeScreens,
    private val slip: PayslipRecord,
) : () -> Unit {
    override fun invoke() = screens.activity.showPayslip(slip.id)
}
