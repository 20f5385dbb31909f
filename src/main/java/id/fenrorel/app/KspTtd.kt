package id.fenrorel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import java.io.ByteArrayOutputStream

/** Tanda tangan akad: goresan ternormalisasi (0..1) digambar ke PNG hitam-putih 600×200. */
object KspTtd {
    private const val W = 600
    private const val H = 200
    private val SIGNATURE = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

    /** Points are clamped into the canvas, so the PNG never depends on the pad's size on screen. */
    fun bounded(strokes: List<List<Pair<Float, Float>>>): ByteArray {
        require(strokes.any { it.isNotEmpty() }) { "Tanda tangan belum diisi." }
        val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 5f; strokeCap = Paint.Cap.ROUND
        }
        for (s in strokes.filter { it.isNotEmpty() }) {
            val pts = s.map { (x, y) -> x.coerceIn(0f, 1f) * W to y.coerceIn(0f, 1f) * H }
            if (pts.size == 1) { canvas.drawPoint(pts[0].first, pts[0].second, paint); continue }
            canvas.drawPath(Path().apply { moveTo(pts[0].first, pts[0].second); pts.drop(1).forEach { lineTo(it.first, it.second) } }, paint)
        }
        return try {
            ByteArrayOutputStream().also { require(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }.toByteArray()
        } finally {
            bitmap.recycle()
        }
    }

    /** The PNG file signature and at most 1 MiB. */
    fun validPng(png: ByteArray): Boolean =
        png.size in 16..1_048_576 && png.copyOfRange(0, 8).contentEquals(SIGNATURE)
}
