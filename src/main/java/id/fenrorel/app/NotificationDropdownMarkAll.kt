/*
 * Callback that forwards each invocation to the activity's mark-all-notifications action.
 */
package id.fenrorel.app

class NotificationDropdownMarkAll(
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        ui.activity.markAllNotifications()
    }
}
