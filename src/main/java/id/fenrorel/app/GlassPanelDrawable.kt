/*
 * Draws a rounded glass card inset from its bounds in three passes: a glow strip along the bottom,
 * a vertical gradient fill, then a diagonal gradient stroke as the rim. All three shaders are
 * built in onBoundsChange from the inset rectangle, so draw depends on bounds having been set
 * first. bottomBar changes the glow's first color and the corner radius.
 */
package id.fenrorel.app

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

// Frosted glass panel: a translucent fill, a bright rim and a glow along the
// bottom edge.
internal class GlassPanelDrawable(
    private val density: Float,
    private val bottomBar: Boolean = false,
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var fill: Shader? = null
    private var sheen: Shader? = null
    private var glow: Shader? = null
    private val panel = RectF()

    override fun onBoundsChange(b: Rect) {
        if (b.width() <= 0 || b.height() <= 0) return
        // Insets are dp values multiplied by density; the 7 dp bottom inset leaves room below the
        // card for the glow strip, e.g. density 2 leaves a 14 px gap.
        panel.set(
            b.left + density * 0.7f,
            b.top + density * 1.0f,
            b.right - density * 0.7f,
            b.bottom - density * 7.0f,
        )
        fill = LinearGradient(
            0f, panel.top, 0f, panel.bottom,
            intArrayOf(0xDB17344B.toInt(), 0xDF071725.toInt()),
            null, Shader.TileMode.CLAMP,
        )
        sheen = LinearGradient(
            panel.left,
            panel.top,
            panel.right,
            panel.bottom,
            intArrayOf(0x48FFFFFF, 0x08FFFFFF, 0x20E1BE76),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
        // Centered on the card's bottom edge with a radius of 57% of the card width, e.g. a 200 px
        // wide card gives a 114 px radius.
        glow = RadialGradient(
            panel.centerX(), panel.bottom, panel.width() * 0.57f,
            intArrayOf(if (bottomBar) 0x36E1BE76 else 0x3500BED0, 0x00E1BE76),
            null, Shader.TileMode.CLAMP,
        )
    }

    override fun draw(c: Canvas) {
        // Bottom-bar cards use 25 dp corners, others 22 dp.
        val radius = density * if (bottomBar) 25f else 22f
        paint.style = Paint.Style.FILL
        paint.shader = glow
        // The glow is drawn first so the fill covers its upper part; the strip starts 11 dp above
        // the card's bottom and runs to the bounds' bottom.
        c.drawRoundRect(
            RectF(panel.left, panel.bottom - density * 11f, panel.right, bounds.bottom.toFloat()),
            density * 9f,
            density * 9f,
            paint,
        )
        paint.shader = fill
        c.drawRoundRect(panel, radius, radius, paint)
        paint.shader = sheen
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density * 0.7f
        c.drawRoundRect(panel, radius, radius, paint)
        paint.shader = null
        paint.style = Paint.Style.FILL
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf; invalidateSelf() }
    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
