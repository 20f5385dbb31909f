/*
 * Paints a full-window background: a solid base color, then two radial gradients drawn over the
 * whole bounds with one shared Paint. Gradient centers and radii scale with the bounds' width and
 * height, so the glows keep their relative position on any screen size.
 */
package id.fenrorel.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

// Window background: a dark blue base with two soft radial glows.
// The shaders are rebuilt on bounds change.
internal class GlassBackdrop : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var top: Shader? = null
    private var lower: Shader? = null

    override fun onBoundsChange(b: Rect) {
        // Zero-size bounds keep the previous shaders; before the first valid bounds both are null,
        // so draw paints only the base color.
        if (b.width() <= 0 || b.height() <= 0) return
        top = RadialGradient(
            b.width() * 0.95f, b.height() * 0.05f, b.width() * 0.9f,
            intArrayOf(0x303F515F, 0x003F515F), null, Shader.TileMode.CLAMP,
        )
        lower = RadialGradient(
            b.width() * 0.1f, b.height() * 0.94f, b.width() * 0.75f,
            intArrayOf(0x26BC9148, 0x00BC9148), null, Shader.TileMode.CLAMP,
        )
    }

    override fun draw(c: Canvas) {
        c.drawColor(0xFF041322.toInt())
        paint.shader = top
        c.drawRect(bounds, paint)
        paint.shader = lower
        c.drawRect(bounds, paint)
        // Clearing the shader leaves the shared Paint without a gradient between draws.
        paint.shader = null
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf; invalidateSelf() }
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
