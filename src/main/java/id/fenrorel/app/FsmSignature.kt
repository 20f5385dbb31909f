package id.fenrorel.app

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

/**
 * Konversi tanda tangan PIC ke data URI PNG, dan ambang panjang goresan yang
 * dianggap sah.
 */
internal object FsmSignature {

    /** Panjang goresan minimal, sebagai bagian dari lebar kanvas. */
    private const val MIN_COVER = 0.6f

    fun encode(bmp: Bitmap): String = try {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } finally {
        // Recycled even when compression throws, so the caller must not reuse the bitmap
        // afterwards.
        bmp.recycle()
    }

    /**
     * Goresan yang cukup untuk dianggap tanda tangan: panjangnya paling sedikit
     * [MIN_COVER] dari lebar kanvas (dalam piksel). Tap tunggal tak lolos.
     */
    fun enough(inkLength: Float, width: Int): Boolean =
        width > 0 && inkLength >= width * MIN_COVER
}
