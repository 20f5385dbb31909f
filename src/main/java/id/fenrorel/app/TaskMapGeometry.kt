/*
 * Maps longitude and latitude to a normalised 0..1 plane, handles wrap-around across the
 * antimeridian, and chooses the largest tile zoom at which a span fits a viewport.
 */
package id.fenrorel.app

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sin

object TaskMapGeometry {
    fun x(lng: Double) = (lng + 180) / 360

    // Web Mercator projection, normalised to 0..1.
    fun y(lat: Double): Double {
        val clipped = lat.coerceIn(-85.05112878, 85.05112878)
        val s = sin(Math.toRadians(clipped))
        return (0.5 - ln((1.0 + s) / (1.0 - s)) / (4 * PI)).coerceIn(0.0, 1.0)
    }

    fun dx(a: Double, b: Double): Double {
        val raw = a - b
        // Wraps the difference into -0.5..0.5, e.g. a=0.1, b=0.9 gives raw -0.8, floor(-0.3) = -1,
        // result 0.2.
        return raw - floor(.5 + raw)
    }

    /**
     * Midpoint on the shorter side: a=0.9, b=0.1 gives 0.9 + 0.2/2 = 1.0, wrapped to 0.0.
     */
    fun centerX(a: Double, b: Double) = (a + dx(b, a) / 2).let { it - floor(it) }

    fun zoom(spanX: Double, spanY: Double, width: Double, height: Double): Int {
        // At each zoom the world spans 256·2^zoom pixels; 17 is tried first and 1 is the fallback
        // when nothing fits.
        for (zoom in 17 downTo 1) {
            val scale = (1 shl zoom) * 256.0
            if (spanX * scale <= width && spanY * scale <= height) return zoom
        }
        return 1
    }
}
