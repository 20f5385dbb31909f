/*
 * Reloads the warnings list at the same offset it was built with.
 */
package id.fenrorel.app

internal class WarningsRefreshAction(
    private val screens: EmployeeScreens,
    private val offset: Long
) : () -> Unit {
    override fun invoke() = screens.warnings(offset)
}
