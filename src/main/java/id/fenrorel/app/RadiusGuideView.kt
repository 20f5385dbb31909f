/*
 * Draws a static radius illustration: a filled and outlined circle with a centre dot, a radius
 * line labelled with the place's radius in metres, and a caption at the bottom. Sizes are
 * multiplied by screen density so strokes and text keep the same physical size on any screen.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.math.min

/** Draws the approximate radius without loading any map tiles or location provider. */
class RadiusGuideView(context: Context, private val place: LocationRules.Place) : View(context) {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  init { contentDescription = "Batas radius ${place.radius.toInt()} meter dari ${place.name}. Ilustrasi radius, bukan peta jalan." }

  override fun onDraw(c: Canvas) {
    super.onDraw(c)
    val d = resources.displayMetrics.density
    val x = width / 2f; val y = height * .43f
    // The circle radius follows the smaller dimension: a 1080×1920 view gives min(302.4, 614.4) =
    // 302.4 px.
    val r = min(width * .28f, height * .32f)
    paint.style = Paint.Style.FILL; paint.color = 0xffecf8fa.toInt(); c.drawColor(0xfff6fafc.toInt())
    c.drawCircle(x, y, r, paint)
    paint.style = Paint.Style.STROKE; paint.strokeWidth = 2 * d; paint.color = 0xff009b9b.toInt()
    c.drawCircle(x, y, r, paint)
    paint.strokeWidth = 1 * d; c.drawLine(x, y, x + r, y, paint)
    paint.style = Paint.Style.FILL; paint.color = 0xff0876ad.toInt(); c.drawCircle(x, y, 5 * d, paint)
    paint.textSize = 11 * d; paint.textAlign = Paint.Align.CENTER
    // The label sits over the middle of the radius line, 6 dp above it.
    c.drawText("${place.radius.toInt()} m", x + r * .5f, y - 6 * d, paint)
    paint.color = 0xff697182.toInt()
    c.drawText("Ilustrasi radius • bukan peta jalan", x, height - 13 * d, paint)
  }
}
