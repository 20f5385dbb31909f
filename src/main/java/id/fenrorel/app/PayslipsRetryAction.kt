/*
 * Retry tap that reloads payslips for the month that failed.
 */
package id.fenrorel.app

import java.time.YearMonth

internal class PayslipsRetryAction(
    private val screens: EmployeeScreens,
    private val month: YearMonth,
) : () -> Unit {
    override fun invoke() = screens.payslips(month)
}
