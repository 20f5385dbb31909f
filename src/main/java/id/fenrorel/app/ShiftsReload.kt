/*
 * Callback that reloads the shifts screen; the shift save step passes it to mutate.
 */
package id.fenrorel.app

internal class ShiftsReload(private val screens: WorkforceScreens) : () -> Unit {
    override fun invoke() = screens.shifts()
}
