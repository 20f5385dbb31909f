/*
 * Callback that opens the detail screen for the employee bound to one row.
 */
package id.fenrorel.app

internal class PersonRowOpener(
    private val screens: WorkforceScreens,
    private val e: Employee,
) : () -> Unit {
    override fun invoke() {
        screens.person(e)
    }

}
