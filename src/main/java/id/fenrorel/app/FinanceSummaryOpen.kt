/*
 * Serves as a no-argument callback that hands off to the screens' financeSummary call.
 */
package id.fenrorel.app

/** Reopens the finance summary. */
internal class FinanceSummaryOpen(
    private val screens: WorkforceScreens
) : Function0<Unit> {
    override fun invoke() {
        screens.financeSummary()
    }
}
