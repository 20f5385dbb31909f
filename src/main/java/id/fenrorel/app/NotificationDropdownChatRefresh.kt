/*
 * Function object that forwards each invocation to the activity's chat refresh.
 */
package id.fenrorel.app

class NotificationDropdownChatRefresh(
    private val ui: NativeUi,
) : () -> Unit {
    override fun invoke() {
        ui.activity.chatRefresh()
    }
}
