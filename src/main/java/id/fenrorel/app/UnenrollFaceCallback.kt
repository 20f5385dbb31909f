/*
 * On success reloads the user's face state; on failure shows the server error or a retry prompt.
 */
package id.fenrorel.app

class UnenrollFaceCallback(
    private val activity: MainActivity
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        if (r.success) {
            activity.refreshUserForFace()
        } else {
            activity.ui.message("Belum dapat menghapus", r.error ?: "Coba lagi.")
        }
    }
}
