/*
 * Takes a captured photo or an error. It shrinks the photo to maxPx with lapangan.kecil, encodes
 * it as base64 and passes it to done, or reports a failure.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import java.util.Base64

internal class KspLapanganFotoHasil(
    private val cam: LinearLayout,
    private val lapangan: KspLapangan,
    private val done: (String) -> Unit,
    private val maxPx: Int,
) : (ByteArray?, String?) -> Unit {
    override fun invoke(bytes: ByteArray?, err: String?) {
        cam.removeAllViews()
        // Without bytes, err is shown, or a default message when err is null.
        if (bytes == null) { lapangan.s.error(err ?: "Foto gagal. Coba lagi."); return }
        val b64 = runCatching {
            Base64.getEncoder().encodeToString(lapangan.kecil(bytes, maxPx))
        }.getOrNull()
        // The zeroing runs after the encoding attempt, whether or not it succeeded, and before
        // done.
        bytes.fill(0)  // hapus foto mentah dari memori
        if (b64 == null) { lapangan.s.error("Foto gagal disiapkan. Coba lagi."); return }
        done(b64)
    }
}
