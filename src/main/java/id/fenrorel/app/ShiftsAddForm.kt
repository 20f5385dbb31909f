/*
 * Opens the shift form with no existing shift, to add a new one.
 */
package id.fenrorel.app

internal class ShiftsAddForm(private val screens: WorkforceScreens) : () -> Unit {
    override fun invoke() = screens.shiftForm(null)
}
