/*
 * On success calls fetch(false); on failure shows the server error or a default retry hint.
 */
package id.fenrorel.app

internal class StopLocationCallback(
    private val screens: IChatScreens,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        if (r.success) screens.fetch(false) else screens.ui.message("Belum berhenti", r.error ?: "Coba lagi.")
    }
}
