/*
 * Resends the stored Base64 photo to the same path and camera area.
 */
package id.fenrorel.app

import android.widget.LinearLayout

class SendRetryAction(
  private val anggota: KspAnggota,
  private val cam: LinearLayout,
  private val path: String,
  private val b64: String,
) : () -> Unit {
  override fun invoke() = anggota.send(cam, path, b64)
}
