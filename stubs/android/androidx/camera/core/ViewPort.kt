// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

import android.graphics.Rect
import android.util.Rational

/**
 * The part of each frame a view shows: with fill, the centred crop of the frame at the view's
 * aspect ratio; otherwise the whole frame.
 */
class ViewPort internal constructor(val aspectRatio: Rational, private val fill: Boolean) {
    internal fun crop(width: Int, height: Int): Rect {
        if (!fill || width <= 0 || height <= 0) return Rect(0, 0, maxOf(width, 0), maxOf(height, 0))
        val across = aspectRatio.numerator.toLong()
        val down = aspectRatio.denominator.toLong()
        return if (width * down > height * across) {
            val w = (height * across / down).toInt().coerceAtLeast(1)
            Rect((width - w) / 2, 0, (width - w) / 2 + w, height)
        } else {
            val h = (width * down / across).toInt().coerceAtLeast(1)
            Rect(0, (height - h) / 2, width, (height - h) / 2 + h)
        }
    }
}
