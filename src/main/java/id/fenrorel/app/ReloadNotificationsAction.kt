/*
 * Deferred action that reloads notifications by calling loadNotifications with false.
 */
package id.fenrorel.app

internal class ReloadNotificationsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadNotifications(false)
    }
}
