/*
 * Action that navigates the activity to "Absensi" when invoked.
 */
package id.fenrorel.app

internal class NavigateAttendanceAction(private val activity: MainActivity) : () -> Unit { override fun invoke() {
        activity.navigate("Absensi")
    } }
