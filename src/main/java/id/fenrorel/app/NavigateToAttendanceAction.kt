/*
 * Deferred action that switches the activity to the screen named Absensi when invoked.
 */
package id.fenrorel.app

internal class NavigateToAttendanceAction(
    private val host: MainActivity,
) : () -> Unit {
    override fun invoke() {
        host.navigate("Absensi")
    }
}
