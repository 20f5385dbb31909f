/*
 * Callback that logs the user out through the activity when invoked.
 */
package id.fenrorel.app

class PasswordChangeLogout(
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        ui.activity.logout()
    }
}
