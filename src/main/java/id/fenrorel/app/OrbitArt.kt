/*
 * Draws a decorative orbit picture: two ring outlines, a filled circle, and a tilted rounded card
 * with a dot and two bars. All coordinates are in a 180-unit space scaled to the view width.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Decorative orbit illustration drawn on a canvas 180 units wide. */
class OrbitArt(context: Context) : View(context) {
    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Only the width sets the scale, so the picture keeps its proportions whatever the height.
        val s = width / 180f
        // save and restore keep the scale and rotation from leaking to later drawing on this
        // canvas.
        c.save()
        c.scale(s, s)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1f
        p.color = 0x25FFFFFF
        c.drawCircle(125f, 65f, 74f, p)
        c.drawCircle(125f, 65f, 98f, p)
        p.style = Paint.Style.FILL
        p.color = 0x18FFFFFF
        c.drawCircle(140f, 75f, 63f, p)
        // Tilts the card and every shape after it around the point (133, 75).
        c.rotate(-13f, 133f, 75f)
        p.color = 0x35FFFFFF
        c.drawRoundRect(100f, 29f, 163f, 109f, 12f, 12f, p)
        // toInt is needed because this hex literal is outside the Int range and so is typed as a
        // Long.
        p.color = 0x88FFFFFF.toInt()
        c.drawCircle(132f, 54f, 10f, p)
        c.drawRoundRect(115f, 72f, 149f, 77f, 3f, 3f, p)
        c.drawRoundRect(121f, 84f, 143f, 87f, 2f, 2f, p)
        c.restore()
    }
}
