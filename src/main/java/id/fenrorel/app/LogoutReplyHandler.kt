/*
 * Clears the session only after a successful logout reply, and otherwise shows the server error or
 * a fallback retry text.
 */
package id.fenrorel.app

internal class LogoutReplyHandler(private val activity: MainActivity) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        if (r.success) activity.clearSession()
        else activity.ui.message(
            "Belum dapat keluar",
            r.error ?: "Coba lagi."
        )
    }
}
