/*
 * Draws an animated ring around a rounded, clipped logo: a radial glow, two faint rings, two arcs
 * turning in opposite directions and three dots orbiting the outer ring. One ValueAnimator sweeps
 * phase from 0 to 1 every 2.8 seconds and redraws on each update. syncAnimation starts it only
 * while the view is attached and its window visible, and cancels it otherwise. onSizeChanged
 * rebuilds the glow shader, which onDraw reads.
 */
package id.fenrorel.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// Cincin berlogo untuk status sinkronisasi; animasi berhenti saat tidak terlihat.
class SyncOrbitView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val iconRect = RectF()
    private val iconPath = Path()
    private val icon = BitmapFactory.decodeResource(resources, R.drawable.cygap_icon)
    private var phase = 0f
    private var glow: Shader? = null
    private var animator: ValueAnimator? = null

    init {
        // The view is skipped by accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Creates an animator only when none exists, so repeated callbacks never stack animators. With
     * system animations off, phase stays at its last value and the drawing is static.
     */
    private fun syncAnimation() {
        if (isAttachedToWindow && windowVisibility == VISIBLE) {
            if (animator == null && ValueAnimator.areAnimatorsEnabled()) {
                animator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 2_800
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    addUpdateListener { phase = it.animatedValue as Float; invalidate() }
                    start()
                }
            }
        } else {
            animator?.cancel()
            animator = null
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        syncAnimation()
    }

    override fun onDetachedFromWindow() {
        // Cancelled before super so no further updates invalidate a detached view.
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        syncAnimation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Radius is half the smaller side: a 200×300 view gives 100, near the 0.36×1.4×200 = 100.8
        // circle drawn with it. Past that radius CLAMP keeps the transparent end colour.
        glow = RadialGradient(w / 2f, h / 2f, minOf(w, h) / 2f,
            intArrayOf(0x550BAFAD, 0x190877AA, 0x00000000), null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val cx = width / 2f
        val cy = height / 2f
        val r = min(width, height) * 0.36f
        paint.style = Paint.Style.FILL
        paint.shader = glow
        c.drawCircle(cx, cy, r * 1.4f, paint)
        // Cleared so the strokes below use plain colours.
        paint.shader = null

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        paint.color = 0x3055CFDD
        c.drawCircle(cx, cy, r, paint)
        c.drawCircle(cx, cy, r * 0.78f, paint)

        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = 3f * density
        rect.set(cx - r, cy - r, cx + r, cy + r)
        paint.color = 0xFF16C3BE.toInt()
        // Android measures 0° at three o'clock, so the outer arc starts at the top and runs
        // clockwise; at phase 0.25 it starts at 0°.
        c.drawArc(rect, phase * 360f - 90f, 86f, false, paint)
        val inner = r * 0.78f
        rect.set(cx - inner, cy - inner, cx + inner, cy + inner)
        paint.color = 0xFFE1BE76.toInt()
        // The inner arc starts at the bottom and runs counter-clockwise.
        c.drawArc(rect, 90f - phase * 360f, 52f, false, paint)

        paint.style = Paint.Style.FILL
        // Dots are 120° apart on the outer ring; the first is gold.
        repeat(3) { i ->
            val a = (phase * 360f + i * 120) * Math.PI / 180
            paint.color = if (i == 0) 0xFFE1BE76.toInt() else 0xFF3DD9DA.toInt()
            c.drawCircle(cx + (cos(a) * r).toFloat(), cy + (sin(a) * r).toFloat(), 3f * density, paint)
        }

        // The logo's half-width, 0.44r, stays inside the inner ring at 0.78r.
        val logoSize = r * 0.88f
        iconRect.set(cx - logoSize / 2f, cy - logoSize / 2f, cx + logoSize / 2f, cy + logoSize / 2f)
        val radius = 13f * density
        iconPath.reset()
        iconPath.addRoundRect(iconRect, radius, radius, Path.Direction.CW)
        // save and restore keep the clip to the bitmap alone.
        val state = c.save()
        c.clipPath(iconPath)
        paint.color = Color.WHITE
        c.drawBitmap(icon, null, iconRect, paint)
        c.restoreToCount(state)
        // The border is drawn after restore, so the clip does not cut it.
        paint.style = Paint.Style.STROKE
        paint.color = 0x90E1BE76.toInt()
        paint.strokeWidth = density
        c.drawRoundRect(iconRect, radius, radius, paint)
    }
}
