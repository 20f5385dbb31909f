/*
 * Takes a camera result, clears the camera area, and either reports an error or Base64-encodes the
 * photo and uploads it.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import java.util.Base64

class ShootResultHandler(
  private val cam: LinearLayout,
  private val anggota: KspAnggota,
  private val path: String,
) : (ByteArray?, String?) -> Unit {
  override fun invoke(v: ByteArray?, err: String?) {
    cam.removeAllViews()
    if (v == null) {
      // A null photo with a null error message falls back to "Foto gagal.".
      anggota.s.error(err ?: "Foto gagal.")
      return
    }
    val b64 = Base64.getEncoder().encodeToString(v)
    // Zeroes the raw photo bytes after encoding. The Base64 string still holds the image for
    // sending or retry.
    v.fill(0)
    anggota.send(cam, path, b64)
  }
}
