/*
 * Deferred action that navigates to the "Absensi" destination.
 */
package id.fenrorel.app

internal class NavigateAbsensiAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.navigate("Absensi") }
}
