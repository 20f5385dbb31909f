/*
 * Action that navigates the activity to "Beranda" when invoked.
 */
package id.fenrorel.app

internal class NavigateHomeAction(private val activity: MainActivity) : () -> Unit { override fun invoke() {
            activity.navigate("Beranda")
        } }
