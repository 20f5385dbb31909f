/*
 * Deferred action that navigates to the "Organisasi" destination.
 */
package id.fenrorel.app

internal class NavigateOrganisasiAltAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.navigate("Organisasi") }
}
