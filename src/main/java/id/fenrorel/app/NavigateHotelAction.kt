/*
 * Deferred action that navigates to the "Hotel" destination.
 */
package id.fenrorel.app

internal class NavigateHotelAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.navigate("Hotel") }
}
