/*
 * Callback that asks the activity to refresh its session when invoked.
 */
package id.fenrorel.app

class OnboardingRefreshSession(
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        ui.activity.refreshSession()
    }
}
