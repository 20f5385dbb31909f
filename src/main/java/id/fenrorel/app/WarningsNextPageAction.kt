/*
 * Advances the warnings list past the items shown: offset 20 with 20 items loads offset 40.
 */
package id.fenrorel.app

internal class WarningsNextPageAction(
    private val screens: EmployeeScreens,
    private val offset: Long,
    private val result: WarningPage
) : () -> Unit {
    override fun invoke() = screens.warnings(offset + result.items.size)
}
