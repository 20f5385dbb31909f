/*
 * Deferred action that navigates to the "Perangkat WhatsApp" destination.
 */
package id.fenrorel.app

internal class NavigatePerangkatWhatsAppAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.navigate("Perangkat WhatsApp") }
}
