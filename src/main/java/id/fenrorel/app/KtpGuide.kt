/*
 * Draws the KTP guide over the preview: it takes the centred box from KtpFrame.box, dims
 * everything outside it, outlines it thinly and marks its corners in a colour chosen by ready;
 * setting ready does not redraw by itself.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Bingkai panduan KTP di atas pratinjau.
 */
internal class KtpGuide(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /** true: sudut digambar hijau, selain itu kuning. */
    var ready = false

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // KtpFrame.box throws on zero size, so the first layout pass must skip drawing.
        if (width <= 0 || height <= 0) return
        // For example, a 1000×500 view is limited by height and gets a box of about 682×430 at
        // left 159, top 35.
        val f = KtpFrame.box(width.toDouble(), height.toDouble())
        val r = RectF(f.left.toFloat(), f.top.toFloat(),
                      (f.left + f.width).toFloat(), (f.top + f.height).toFloat())
        // Pelapis redup di luar bingkai.
        paint.style = Paint.Style.FILL
        paint.color = 0x99000000.toInt()
        // The four strips above, below, left and right cover the outside without overlapping.
        c.drawRect(0f, 0f, width.toFloat(), r.top, paint)
        c.drawRect(0f, r.bottom, width.toFloat(), height.toFloat(), paint)
        c.drawRect(0f, r.top, r.left, r.bottom, paint)
        c.drawRect(r.right, r.top, width.toFloat(), r.bottom, paint)
        // Garis tepi tipis bingkai.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.3f * resources.displayMetrics.density
        paint.color = 0x66FFFFFF
        c.drawRect(r, paint)
        // Sudut bingkai.
        paint.strokeWidth = 3f * resources.displayMetrics.density
        paint.color = if (ready) 0xFF24D19B.toInt() else 0xFFFFD15C.toInt()
        val arm = 24f * resources.displayMetrics.density
        for ((x, y) in listOf(r.left to r.top, r.right to r.top,
                              r.left to r.bottom, r.right to r.bottom)) {
            // At the right and bottom edges the arm is negative, so both corner lines point into
            // the frame.
            c.drawLine(x, y, x + if (x == r.left) arm else -arm, y, paint)
            c.drawLine(x, y, x, y + if (y == r.top) arm else -arm, paint)
        }
    }
}
