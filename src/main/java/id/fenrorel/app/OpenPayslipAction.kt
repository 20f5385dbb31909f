/*
 * Action that navigates the activity to "Slip gaji" when invoked.
 */
package id.fenrorel.app

internal class OpenPayslipAction(private val activity: MainActivity) : () -> Unit { override fun invoke() {
                activity.navigate("Slip gaji")
            } }
