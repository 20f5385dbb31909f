/*
 * Deferred action that navigates to the "Tugas hotel" destination.
 */
package id.fenrorel.app

internal class NavigateHotelTasksAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.navigate("Tugas hotel") }
}
