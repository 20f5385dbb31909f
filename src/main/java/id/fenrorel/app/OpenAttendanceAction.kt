/*
 * Action that navigates the activity to "Absensi", like NavigateAttendanceAction.
 */
package id.fenrorel.app

internal class OpenAttendanceAction(private val activity: MainActivity) : () -> Unit { override fun invoke() {
        activity.navigate("Absensi")
    } }
