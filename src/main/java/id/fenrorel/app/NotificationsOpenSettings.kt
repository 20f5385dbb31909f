/*
 * Callback that opens the activity's notification settings whenever it is invoked.
 */
package id.fenrorel.app

class NotificationsOpenSettings(
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        ui.activity.openNotificationSettings()
    }
}
