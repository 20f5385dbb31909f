/*
 * Puts a loaded logo bitmap into the image view; a null bitmap leaves it unchanged.
 */
package id.fenrorel.app

import android.graphics.Bitmap
import android.widget.ImageView

internal class LogoLoadedHandler(
    private val image: ImageView,
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) { bitmap?.let(image::setImageBitmap) }
}
