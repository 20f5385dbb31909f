/*
 * Reloads the payslip list whenever a different month period is chosen.
 */
package id.fenrorel.app

import java.time.YearMonth

internal class PayslipsPeriodHandler(
    private val screens: EmployeeScreens,
) : (YearMonth) -> Unit {
    override fun invoke(month: YearMonth) = screens.payslips(month)
}
