/*
 * On success this refetches newer messages and calls the host's chat refresh; on failure it shows
 * the error or a fallback text.
 */
package id.fenrorel.app

internal class RetractReply(
    private val s: IChatScreens,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        if (r.success) {
            s.fetch(false)
            s.a.chatRefresh()
        } else {
            s.ui.message("Belum ditarik", r.error ?: "Coba lagi.")
        }
    }
}
