/*
 * Callback that reopens the people screen each time it is invoked.
 */
package id.fenrorel.app

private class EmployeesRefresh(
    private val screens: WorkforceScreens,
) : () -> Unit {
    override fun invoke() {
        screens.people()
    }

}
