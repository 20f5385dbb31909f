/*
 * Callback that starts the activity's fingerprint flow when invoked.
 */
package id.fenrorel.app

class PasswordFingerprint(
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        ui.activity.useFingerprint()
    }
}
