/*
 * Deferred action that navigates to the "Notifikasi" destination.
 */
package id.fenrorel.app

internal class NavigateNotifikasiAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.navigate("Notifikasi") }
}
