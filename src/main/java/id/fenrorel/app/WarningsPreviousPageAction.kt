/*
 * Steps the warnings list back 20, clamped at zero: offset 10 reloads 0.
 */
package id.fenrorel.app

internal class WarningsPreviousPageAction(
    private val screens: EmployeeScreens,
    private val offset: Long
) : () -> Unit {
    override fun invoke() = screens.warnings((offset - 20).coerceAtLeast(0L))
}
