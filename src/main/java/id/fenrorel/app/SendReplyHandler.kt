/*
 * Handles a failed photo upload. It reports the reply through `miss` and, for status 0 or 500 and
 * above, replaces the camera area with a retry button holding the same Base64 photo.
 */
package id.fenrorel.app

import android.widget.LinearLayout

class SendReplyHandler(
  private val anggota: KspAnggota,
  private val cam: LinearLayout,
  private val path: String,
  private val b64: String,
) : (ApiReply) -> Unit {
  override fun invoke(r: ApiReply) {
    anggota.miss(r)
    // Other statuses, such as 4xx, get no retry button, and the camera area is left untouched.
    if (r.status == 0 || r.status >= 500) {
      cam.removeAllViews()
      anggota.ui.add(cam, anggota.ui.button("Kirim ulang foto yang sama", false, SendRetryAction(anggota, cam, path, b64)), top = 8)
    }
  }
}
