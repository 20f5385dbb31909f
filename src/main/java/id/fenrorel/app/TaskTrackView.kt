/*
 * Draws a list of (latitude, longitude) pairs as a scaled polyline in a plain View, with no map
 * underneath. Each onDraw recomputes the bounding box, one shared scale and centring offsets, then
 * strokes the path and fills a dot at every point.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

/**
 * Render sederhana jejak lokasi (polyline) di atas canvas tanpa MapView,
 * digambar dari titik latitude/longitude yang diberikan.
 */
class TaskTrackView(context: Context, private val points: List<Pair<Double, Double>>) : View(context) {

    /**
     * One Paint is shared by the line and the dots, so style, colour and width are set again
     * before each use.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density

    init {
        contentDescription = "Jejak lokasi, ${points.size} titik"
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        if (points.isEmpty()) return
        val pad = 24f * density
        // Batas area jejak (bounding box).
        var minLng = points.first().second; var maxLng = points.first().second
        var minLat = points.first().first; var maxLat = points.first().first
        for ((_, lng) in points.drop(1)) { maxLng = maxOf(maxLng, lng); minLng = minOf(minLng, lng) }
        for ((lat, _) in points.drop(1)) { maxLat = maxOf(maxLat, lat); minLat = minOf(minLat, lat) }
        // Clamping keeps the scale finite when every point shares a longitude, including a single
        // point.
        val lngSpan = (maxLng - minLng).coerceAtLeast(1e-5)
        val latSpan = (maxLat - minLat).coerceAtLeast(1e-5)
        // Kedua sumbu memakai skala yang sama agar jejak tidak gepeng.
        val scale = minOf((width - pad * 2) / lngSpan, (height - pad * 2) / latSpan)
        // Pusatkan jejak di tengah view.
        val xOffset = (width - lngSpan * scale) / 2.0
        // Example: a 400x600 px view at density 2 (pad 48) with lngSpan 0.01 and latSpan 0.02
        // gives scale min(30400, 25200) = 25200, xOffset 74 and yOffset 48.
        val yOffset = (height - latSpan * scale) / 2.0

        val path = Path()
        var started = false
        for ((idx, pt) in points.withIndex()) {
            val (lat, lng) = pt
            val x = (xOffset + (lng - minLng) * scale).toFloat()
            // Latitude is inverted because screen y grows downward, so maxLat lands at the top.
            val y = (yOffset + (maxLat - lat) * scale).toFloat()
            if (!started) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
        }
        paint.color = 0xFF087FCE.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f * density
        c.drawPath(path, paint)

        // Tandai setiap titik; titik terakhir diberi warna dan ukuran berbeda.
        paint.style = Paint.Style.FILL
        for ((idx, pt) in points.withIndex()) {
            val (lat, lng) = pt
            paint.color = if (idx == points.lastIndex) 0xFF197450.toInt() else 0xFF087FCE.toInt()
            // Uses the same projection as the path loop, so a change to one must be made to both.
            c.drawCircle((xOffset + (lng - minLng) * scale).toFloat(), (yOffset + (maxLat - lat) * scale).toFloat(), if (idx == points.lastIndex) 6f * density else 3f * density, paint)
        }
    }
}
