/*
 * Only a success with history_retained exactly true empties the loaded messages and refreshes the
 * inbox and chat; otherwise it shows the server error or a default.
 */
package id.fenrorel.app

internal class RoomClearCallback(
    private val screens: IChatScreens,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        if (r.success && r.json.opt("history_retained") == true) {
            screens.loaded.clear()
            screens.inbox()
            screens.activity.chatRefresh()
        } else {
            screens.ui.message("Belum dikonfirmasi", r.error ?: "Muat ulang sebelum mencoba lagi.")
        }
    }
}
