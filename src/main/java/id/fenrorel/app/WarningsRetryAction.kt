/*
 * Retries loading the warnings list at the offset that failed.
 */
package id.fenrorel.app

internal class WarningsRetryAction(
    private val screens: EmployeeScreens,
    private val offset: Long
) : () -> Unit {
    override fun invoke() = screens.warnings(offset)
}
