/*
 * Draws an attendance summary as a custom view: a ring whose arc shows present days out of loaded
 * dates, the present count in its centre, and a column of three labelled totals on the right. When
 * attached, an animator moves amount from 0 to 1 and redraws, so the arc grows. The paint and
 * rectangle are reused on every draw.
 */
package id.fenrorel.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.min

internal class AttendanceChart(
	context: Context,
	private val summary: AttendanceSummary,
) : View(context) {
	private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
	private val rect = RectF()
	/**
	 * Starts at 1 so the full arc is drawn when animations are disabled and no animator runs.
	 */
	private var amount = 1f
	private var animator: ValueAnimator? = null

	init {
		contentDescription = "${summary.present} hari dengan absen masuk, ${summary.complete} hari masuk dan pulang lengkap, dari ${summary.loaded} tanggal dimuat"
		minimumHeight = (160 * resources.displayMetrics.density).toInt()
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		if (!ValueAnimator.areAnimatorsEnabled()) return
		animator = ValueAnimator.ofFloat(0f, 1f).apply {
			duration = 650
			interpolator = DecelerateInterpolator()
			addUpdateListener {
				amount = it.animatedValue as Float
				invalidate()
			}
			start()
		}
	}

	/**
	 * Cancelling stops update callbacks from invalidating a view that is no longer attached.
	 */
	override fun onDetachedFromWindow() {
		animator?.cancel()
		super.onDetachedFromWindow()
	}

	override fun onDraw(c: Canvas) {
		val d = resources.displayMetrics.density
		val cx = width * .25f
		val cy = height * .5f
		// The ring fits the left quarter of the width and two thirds of the height, whichever is
		// smaller.
		val r = min(width * .19f, height * .34f)
		rect.set(cx - r, cy - r, cx + r, cy + r)
		pen.style = Paint.Style.STROKE
		pen.strokeWidth = 12 * d
		pen.strokeCap = Paint.Cap.ROUND
		pen.color = 0xffe4ecf2.toInt()
		c.drawOval(rect, pen)
		// Skips the arc when no dates are loaded, avoiding a division by zero.
		if (summary.loaded > 0) {
			pen.color = 0xff04a7a0.toInt()
			// The arc starts at the top, for example 15 present of 20 loaded at amount 1 sweeps
			// 270 degrees.
			c.drawArc(rect, -90f, 360f * summary.present / summary.loaded * amount, false, pen)
		}
		pen.style = Paint.Style.FILL
		pen.color = 0xff092b42.toInt()
		pen.textAlign = Paint.Align.CENTER
		pen.typeface = Typeface.create("sans-serif", Typeface.BOLD)
		pen.textSize = 30 * d
		c.drawText(summary.present.toString(), cx, cy + 4 * d, pen)
		pen.textSize = 10 * d
		pen.typeface = Typeface.DEFAULT
		pen.color = 0xff6b8191.toInt()
		c.drawText("HARI MASUK", cx, cy + 23 * d, pen)
		pen.textAlign = Paint.Align.LEFT
		val x = width * .52f
		// The rows sit 38 dp apart, starting 36 dp above the centre, with values right-aligned by
		// position near the right edge.
		listOf("Lengkap" to summary.complete, "Cuti" to summary.leave, "Libur" to summary.off).forEachIndexed { i, (label, value) ->
			val y = cy - 36 * d + i * 38 * d
			pen.textSize = 12 * d
			pen.color = 0xff6b8191.toInt()
			c.drawText(label, x, y, pen)
			pen.textSize = 17 * d
			pen.color = 0xff092b42.toInt()
			c.drawText(value.toString(), width - 30 * d, y, pen)
		}
	}
}
