/*
 * Navigates the activity, passing the fixed string Tugas saya as the target.
 */
package id.fenrorel.app

internal class LoadTargetNavigate(
    private val screens: TaskScreens,
) : () -> Unit {
    override fun invoke() {
        screens.a.navigate("Tugas saya")
    }
}
