/*
 * Callback that reopens the shifts screen when invoked.
 */
package id.fenrorel.app

private class ShiftsReturn(
    private val screens: WorkforceScreens,
) : () -> Unit {
    override fun invoke() {
        screens.shifts()
    }

}
