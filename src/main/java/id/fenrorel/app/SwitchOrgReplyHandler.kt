/*
 * Reloads the session after every switch reply; on failure it also shows the server error or a
 * fallback message.
 */
package id.fenrorel.app

internal class SwitchOrgReplyHandler(private val activity: MainActivity) : (ApiReply) -> Unit {
            override fun invoke(r: ApiReply) {
                activity.loadSession()
                if (!r.success) activity.ui.message("Memeriksa perusahaan aktif", r.error ?: "Status pergantian belum pasti. Memuat ulang akun dari server.")
            }
        }
