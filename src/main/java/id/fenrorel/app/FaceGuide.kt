/*
 * Draws a centred guide outline sized to the camera image as it fits inside the view. Until frame
 * is called with the real image size, a 3:4 default is used.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import kotlin.math.min

/**
 * Bingkai panduan (oval untuk wajah, kotak bersudut bulat untuk QR) yang
 * diskalakan mengikuti rasio gambar kamera.
 */
class FaceGuide(context: Context, private val qr: Boolean) : View(context) {
    private var imageWidth = 3f
    private var imageHeight = 4f
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
    fun frame(w: Int, h: Int) { imageWidth = w.toFloat(); imageHeight = h.toFloat(); invalidate() }
    override fun onDraw(canvas: Canvas) {
        // The image is scaled to fit inside the view. A 480x640 image in a 1080x1920 view gives
        // min(2.25, 3.0) = 2.25, so it shows as 1080x1440.
        val scale = min(width / imageWidth, height / imageHeight)
        val displayWidth = imageWidth * scale
        val displayHeight = imageHeight * scale
        val faceWidth = if (qr) min(displayWidth * 0.76f, displayHeight * 0.80f) else displayWidth * 0.76f
        // For a face, the oval is 1.28 times as tall as it is wide, capped at 86% of the shown
        // height. The QR box stays square.
        val faceHeight = if (qr) faceWidth else min(faceWidth * 1.28f, displayHeight * 0.86f)
        pen.color = 0xFFE1BE76.toInt(); pen.style = Paint.Style.STROKE; pen.strokeWidth = 2f * resources.displayMetrics.density
        val rect = RectF((width - faceWidth) / 2f, (height - faceHeight) / 2f, (width + faceWidth) / 2f, (height + faceHeight) / 2f)
        if (qr) canvas.drawRoundRect(rect, 20f, 20f, pen) else canvas.drawOval(rect, pen)
    }
}
