/*
 * Tap action that navigates the activity to the warning letters screen.
 */
package id.fenrorel.app

internal class StickyWarningsOpenAction(
    private val screens: EmployeeScreens,
) : () -> Unit {
    override fun invoke() {
        screens.activity.navigate("Surat peringatan")
    }
}
