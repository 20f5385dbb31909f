/*
 * Click handler that opens the detail screen for its bound letter's id.
 */
package id.fenrorel.app

internal class WarningOpenAction(
    private val screens: EmployeeScreens,
    private val letter: WarningLetter
) : () -> Unit {
    override fun invoke() = screens.activity.openWarning(letter.id)
}
