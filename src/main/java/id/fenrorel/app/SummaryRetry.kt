/*
 * Retry click handler that reloads the summary into the same body for the same from/to range
 * through screens.summaryLoad.
 */
package id.fenrorel.app

import android.widget.LinearLayout

import java.time.LocalDate

internal class SummaryRetry(
    private val body: LinearLayout,
    private val screens: EmployeeScreens,
    private val from: LocalDate,
    private val to: LocalDate
) : () -> Unit {
    override fun invoke() = screens.summaryLoad(body, from, to)
}
