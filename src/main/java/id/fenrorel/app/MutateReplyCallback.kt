/*
 * Handles the server reply to a generic change request by first running the supplied follow-up
 * action, then telling the user the outcome. A failure with a nonzero status below 500 is shown as
 * a definite rejection using the server's error text. Status 0 or 500 and above is reported as an
 * unknown outcome, with a warning not to resend blindly.
 */
package id.fenrorel.app

internal class MutateReplyCallback(
    private val after: () -> Unit,
    private val screens: WorkforceScreens,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // Runs before either message, so the follow-up happens whether the change succeeded or
        // failed.
        after()
        if (r.success) screens.ui.message(
            "Diterima server",
            "Perubahan berhasil diterima. Periksa data terbaru.",
        )
        else screens.ui.message(
            "Belum dikonfirmasi",
            if (r.status != 0 && r.status < 500) r.error
                ?: "Perubahan belum diterima."
            else "Hasil belum pasti. Periksa data terbaru sebelum mengirim ulang agar tidak membuat duplikat.",
        )
    }

}
