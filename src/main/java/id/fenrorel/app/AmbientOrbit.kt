/*
 * Draws a decorative, non-interactive backdrop: a soft radial glow with three faint rings that
 * drift and swell as a looping animation runs. The animator is created on attach, paused or
 * resumed with window visibility, and cancelled on detach.
 */
package id.fenrorel.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/** Slow ambient backdrop animation. */
class AmbientOrbit(context: Context) : View(context) {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
    private var phase = 0f
    private var animator: ValueAnimator? = null

    init {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is zero unless the parent gives an exact size, so the view shows only with a
        // fixed height.
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            MeasureSpec.getSize(heightMeasureSpec) else 0
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // When system animations are off, no animator exists, so phase stays 0 and the drawing is
        // static.
        if (!ValueAnimator.areAnimatorsEnabled()) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 6_000
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            // phase runs 0 to 1 over six seconds, then back, forever.
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }
            start()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        val active = animator ?: return
        if (visibility == VISIBLE) active.resume() else active.pause()
    }

    override fun onDetachedFromWindow() { animator?.cancel(); animator = null; super.onDetachedFromWindow() }

    override fun onDraw(c: Canvas) {
        val cx = width * .77f
        val cy = height * .38f
        val radius = height * .8f
        pen.shader = RadialGradient(
            cx, cy, radius.coerceAtLeast(1f), intArrayOf(0x3500D5D0, 0x0019BCC8), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), pen)
        pen.shader = null
        pen.style = Paint.Style.STROKE
        pen.strokeWidth = resources.displayMetrics.density
        repeat(3) { band ->
            pen.color = Color.argb(25 + band * 8, 112, 233, 225)
            // With height 125 (radius 100) at phase 1, band 2 has radius (32 + 40) × 1.03 = 74.16,
            // its centre is shifted 12 px right, and its alpha is 41.
            c.drawCircle(cx + phase * 12, cy, (radius * .32f + band * 20) * (1f + .03f * phase), pen)
        }
        // Restores fill style so the next frame's gradient rectangle is filled.
        pen.style = Paint.Style.FILL
    }
}
