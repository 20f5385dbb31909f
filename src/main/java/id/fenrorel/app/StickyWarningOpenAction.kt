/*
 * Click handler that opens the detail screen for the sticky-strip letter it was built with.
 */
package id.fenrorel.app

internal class StickyWarningOpenAction(
    private val screens: EmployeeScreens,
    private val letter: WarningLetter
) : () -> Unit {
    override fun invoke() = screens.activity.openWarning(letter.id)
}
