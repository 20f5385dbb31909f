/*
 * Deferred action that navigates to the "Wajah" destination.
 */
package id.fenrorel.app

internal class NavigateWajahAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.navigate("Wajah") }
}
