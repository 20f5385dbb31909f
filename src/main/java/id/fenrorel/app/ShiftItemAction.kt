/*
 * When a shift is tapped, users with schedule manage rights open its edit form; everyone else sees
 * a read-only summary.
 */
package id.fenrorel.app

internal class ShiftItemAction(
    private val screens: WorkforceScreens,
    private val s: Shift
) : () -> Unit {
    override fun invoke() {
        if (screens.activity.canUseModule("schedule", "manage")) screens.shiftForm(s) else screens.ui.message(s.name, "${s.label}\nIstirahat ${s.breakMinutes} menit")
    }
}
