/*
 * Bottom-of-detail click handler that navigates back to the warning-letter list screen.
 */
package id.fenrorel.app

internal class WarningDetailBottomAction(private val screens: EmployeeScreens) : () -> Unit {
    override fun invoke() = screens.activity.navigate("Surat peringatan")
}
