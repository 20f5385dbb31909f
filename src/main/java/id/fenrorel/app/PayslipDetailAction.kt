/*
 * Click handler that navigates the activity to the "Slip gaji" route.
 */
package id.fenrorel.app

internal class PayslipDetailAction(private val ui: NativeUi) : () -> Unit {
        override fun invoke() {
            ui.activity.navigate("Slip gaji")
        }
    }
