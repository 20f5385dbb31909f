/*
 * Captures finger strokes as point lists normalized to 0..1 of the view size and redraws them
 * scaled back to the current size. Touch handling and onDraw share the strokes list; changed fires
 * after clear and when a touch ends, and points returns copies.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

/**
 * Kanvas tanda tangan sederhana (Canvas+Path+Paint). Koordinat dinormalisasi
 * 0..1 relatif ukuran view agar ukuran tampilan tidak memengaruhi hasil.
 */
class KspTtdView(context: Context) : View(context) {

    /**
     * One inner list per stroke, limited by onTouchEvent to 200 strokes of 4000 points each.
     */
    private val strokes = mutableListOf<MutableList<Pair<Float, Float>>>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF111827.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 5f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val guide = Paint().apply {
        color = 0xFFCBD5E1.toInt()
        strokeWidth = 2f
    }
    private val path = Path()
    /**
     * False after a down that hit the stroke cap, so moves record nothing until the next down.
     */
    private var drawing = false
    var changed: (() -> Unit)? = null

    init {
        contentDescription = "Kanvas tanda tangan. Gambar dengan jari."
    }

    fun clear() { strokes.clear(); invalidate(); changed?.invoke() }
    fun points(): List<List<Pair<Float, Float>>> = strokes.map { it.toList() }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (width <= 0 || height <= 0) return false
        // Example: x=540 in a 1080-wide view gives 0.5; points dragged outside the view clamp to 0
        // or 1.
        val nx = (e.x / width).coerceIn(0f, 1f)
        val ny = (e.y / height).coerceIn(0f, 1f)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Stops a scrolling parent from taking the gesture mid-stroke; released again on
                // up or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                drawing = strokes.size < 200
                if (drawing) strokes.add(mutableListOf(nx to ny))
            }
            MotionEvent.ACTION_MOVE -> {
                // A move with no stroke being recorded is consumed but records nothing.
                val cur = strokes.lastOrNull()?.takeIf { drawing } ?: return true
                // Adds the batched positions since the last event first, so fast strokes keep
                // their shape, stopping at 4000 points.
                for (h in 0 until e.historySize) {
                    if (cur.size >= 4000) break
                    cur.add((e.getHistoricalX(h) / width).coerceIn(0f, 1f) to
                        (e.getHistoricalY(h) / height).coerceIn(0f, 1f))
                }
                if (cur.size < 4000) cur.add(nx to ny)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                changed?.invoke()
            }
        }
        invalidate()
        return true
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // Garis dasar bantu tanda.
        c.drawLine(width * 0.06f, height * 0.8f, width * 0.94f, height * 0.8f, guide)
        for (s in strokes) {
            if (s.isEmpty()) continue
            // A one-point stroke is drawn as a dot, since a path with only a start point draws
            // nothing.
            if (s.size == 1) {
                c.drawPoint(s[0].first * width, s[0].second * height, paint)
                continue
            }
            // The shared path is reset for each stroke.
            path.rewind()
            path.moveTo(s[0].first * width, s[0].second * height)
            for (i in 1 until s.size) {
                path.lineTo(s[i].first * width, s[i].second * height)
            }
            c.drawPath(path, paint)
        }
    }
}
