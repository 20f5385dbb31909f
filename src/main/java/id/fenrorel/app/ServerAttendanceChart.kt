/*
 * Draws three labeled horizontal bars for on-time, late and absent days, each filled in proportion
 * to the total days. Once the view is attached, the fills grow from empty over 550 ms. Its content
 * description reads the counts as text.
 */
package id.fenrorel.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

internal class ServerAttendanceChart(context: Context, private val stats: ServerAttendanceSummary) : View(context) {
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
    private var reveal = 1f
    private var animator: ValueAnimator? = null

    init { contentDescription = "${stats.present} hari hadir. ${stats.ontime} tepat waktu; ${stats.late} terlambat; ${stats.missingCheckout} belum pulang; dari ${stats.days} hari." }
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // With animations disabled no animator is created and reveal stays 1, so the bars draw at
        // full width at once.
        if (ValueAnimator.areAnimatorsEnabled()) animator = ValueAnimator.ofFloat(0f, 1f).apply { duration = 550; addUpdateListener { reveal = it.animatedValue as Float; invalidate() }; start() }
    }
    override fun onDetachedFromWindow() { animator?.cancel(); super.onDetachedFromWindow() }
    override fun onDraw(c: Canvas) {
        val d = resources.displayMetrics.density; val w = width.toFloat()
        pen.typeface = Typeface.create("sans-serif", Typeface.BOLD)
        listOf(Triple("Tepat waktu", stats.ontime, AttendancePalette.green), Triple("Terlambat", stats.late, AttendancePalette.yellow), Triple("Tidak hadir", stats.absent, AttendancePalette.red))
            .forEachIndexed { i, (label, value, color) ->
                val base = 22f * d + i * 57f * d
                pen.color = 0xFF153B50.toInt(); pen.textSize = 12f * d; pen.textAlign = Paint.Align.LEFT; c.drawText(label, 0f, base, pen)
                pen.textAlign = Paint.Align.RIGHT; c.drawText("$value hari", w, base, pen)
                pen.color = 0xFFE4ECF2.toInt(); c.drawRoundRect(0f, base + 10f * d, w, base + 18f * d, 4f * d, 4f * d, pen)
                // The days check avoids dividing by zero; 5 of 20 days on a 400 px view fills 100
                // px once reveal reaches 1.
                if (stats.days > 0) { pen.color = color; c.drawRoundRect(0f, base + 10f * d, w * (value.toFloat() / stats.days).coerceIn(0f, 1f) * reveal, base + 18f * d, 4f * d, 4f * d, pen) }
            }
    }
}
