/*
 * Callback that navigates the activity to the "Wajah" destination when invoked.
 */
package id.fenrorel.app

class OnboardingNavigateFace(
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        ui.activity.navigate("Wajah")
    }
}
