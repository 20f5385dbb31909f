/*
 * Click handler that navigates the activity to the "Layanan" route.
 */
package id.fenrorel.app

internal class NavigateServicesAction(private val ui: NativeUi) : () -> Unit {
                    override fun invoke() {
                        ui.activity.navigate("Layanan")
                    }
                }
