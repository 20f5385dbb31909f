/*
 * Draws a tiled map with pins and a trail, and keeps its view as a zoom level z plus a center (cx,
 * cy) held as fractions of the world square, with cx wrapping round and cy clamped to 0..1. The
 * public setters move that view and call changed(), which bumps stamp and cancels tile calls still
 * in flight, so a tile that arrives for an older view is dropped. onDraw works out which tiles
 * cover the screen, draws those already in the LruCache and asks load() for the rest, then paints
 * the trail and pins over them.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.LruCache
import android.view.MotionEvent
import android.view.View
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.floor
import kotlin.math.hypot
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The team map: tiles from the server's https template ({z}, {x}, {y}), a pin per employee and an optional
 * trail. Dragging pans; a tap within 24 dp of a pin selects it.
 */
class TeamMapView(private val activity: MainActivity, private val ui: NativeUi, private val template: String, maxZoom: Int) : View(activity) {
    /**
     * Upper zoom bound, clamped to 1..19: a server value of 22 becomes 19 and 0 becomes 1.
     */
    private val maxZ = maxZoom.coerceIn(1, 19)
    private var z = 12
    private var cx = 0.5
    private var cy = 0.5
    var select: (Long) -> Unit = {}
    var pins: List<TeamPin> = emptyList()
        private set
    private var path: List<Pair<Double, Double>> = emptyList()
    private var focused: Long? = null
    /**
     * Set when fit() runs before layout; onSizeChanged then runs fit() again.
     */
    private var fitWanted = false
    /**
     * False while paused: onDraw still draws cached tiles but starts no loads.
     */
    private var active = true
    /**
     * View generation: load() captures it, and finish() drops any result whose captured value no
     * longer matches.
     */
    private var stamp = 0
    private val bitmaps = LruCache<String, Bitmap>(48)
    /**
     * Tiles being fetched, by key, so a redraw does not start a second request and changed() can
     * cancel them.
     */
    private val calls = HashMap<String, Call>()
    /**
     * Keys whose URL, response or decode failed; they are skipped until changed() clears the set.
     */
    private val failed = HashSet<String>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private val tile get() = 256.0 * resources.displayMetrics.density
    /**
     * World width in pixels at zoom z: at density 2 and z 12, 512 × 4096 = 2,097,152 px.
     */
    private val world get() = tile * (1 shl z)

    init { contentDescription = "Peta lokasi tim" }

    fun points(pins: List<TeamPin>, fit: Boolean = false) { this.pins = pins; if (fit) fit() else invalidate() }
    fun trail(points: List<Pair<Double, Double>>) { path = points; fit() }
    fun focus(id: Long) {
        val pin = pins.firstOrNull { it.id == id } ?: return
        // Unknown ids are ignored. Zoom rises to at least 15 but never above maxZ: from 12 with
        // maxZ 19 it becomes 15, with maxZ 14 it becomes 14, and from 17 it stays 17.
        focused = id; cx = TaskMapGeometry.x(pin.lng); cy = TaskMapGeometry.y(pin.lat); z = maxOf(z, 15).coerceAtMost(maxZ); changed()
    }
    fun zoom(delta: Int) { z = (z + delta).coerceIn(1, maxZ); changed() }

    /** Frames every pin and the trail; before the first layout it waits for the view's size. */
    fun fit() {
        val all = pins.map { it.lat to it.lng } + path
        if (all.isEmpty()) return
        if (width == 0) { fitWanted = true; return }
        fitWanted = false
        val xs = all.map { TaskMapGeometry.x(it.second) }; val ys = all.map { TaskMapGeometry.y(it.first) }
        cx = (xs.min() + xs.max()) / 2; cy = (ys.min() + ys.max()) / 2
        val d = resources.displayMetrics.density
        // The space is taken in dp, less a 60 dp margin but at least 80 dp, so a 360 dp wide view
        // gives 300; the zoom TaskMapGeometry picks for the box is then capped at maxZ.
        z = TaskMapGeometry.zoom(xs.max() - xs.min(), ys.max() - ys.min(), (width / d - 60.0).coerceAtLeast(80.0), (height / d - 60.0).coerceAtLeast(80.0)).coerceAtMost(maxZ)
        changed()
    }

    /**
     * Pausing also cancels pending tiles through changed(); resume only redraws, and that redraw
     * starts the loads again.
     */
    fun pause() { active = false; changed() }
    fun resume() { active = true; invalidate() }

    /** A new stamp drops the tiles still loading for the old view. */
    private fun changed() { stamp++; calls.values.forEach { it.cancel() }; calls.clear(); failed.clear(); invalidate() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { if (fitWanted) fit() }
    override fun onDetachedFromWindow() { changed(); super.onDetachedFromWindow() }

    private fun px(lng: Double) = (width / 2.0 + (TaskMapGeometry.x(lng) - cx) * world).toFloat()
    private fun py(lat: Double) = (height / 2.0 + (TaskMapGeometry.y(lat) - cy) * world).toFloat()

    override fun onDraw(c: Canvas) {
        super.onDraw(c); c.drawColor(0xFFEAF2F6.toInt())
        // l and t are the screen's top-left corner in world pixels; count is the number of tiles
        // per side, 2^z.
        val l = cx * world - width / 2; val t = cy * world - height / 2; val count = 1 shl z
        // Every tile column and row the screen touches: with a 512 px tile, l at 1000 and a 1080
        // px width, the columns run from 1 to 4.
        for (x in floor(l / tile).toInt()..floor((l + width) / tile).toInt()) for (y in floor(t / tile).toInt()..floor((t + height) / tile).toInt()) {
            // Rows above or below the world have no tiles, while columns wrap instead.
            if (y < 0 || y >= count) continue
            // Wraps x into 0..count-1, so with count 4096 a column of -1 loads tile 4095.
            val key = "$z/${((x % count) + count) % count}/$y"
            val bitmap = bitmaps.get(key)
            if (bitmap != null) c.drawBitmap(bitmap, null, RectF((x * tile - l).toFloat(), (y * tile - t).toFloat(), ((x + 1) * tile - l).toFloat(), ((y + 1) * tile - t).toFloat()), paint)
            else if (active && isShown && activity.interactionReady()) load(key)
        }
        if (path.isNotEmpty()) {
            // Trail points are (lat, lng), so second is the longitude and first is the latitude.
            val line = Path().apply { path.forEachIndexed { i, p -> if (i == 0) moveTo(px(p.second), py(p.first)) else lineTo(px(p.second), py(p.first)) } }
            // The style goes back to FILL because the same paint then draws the end dot and the
            // pins.
            paint.style = Paint.Style.STROKE; paint.strokeWidth = ui.dp(4).toFloat(); paint.color = ui.blue; c.drawPath(line, paint); paint.style = Paint.Style.FILL
            path.last().let { c.drawCircle(px(it.second), py(it.first), ui.dp(6).toFloat(), paint) }
        }
        paint.textAlign = Paint.Align.CENTER; paint.textSize = ui.dp(11).toFloat()
        // false sorts before true, so the focused pin is drawn last and stays on top.
        pins.sortedBy { it.id == focused }.forEach { pin ->
            val x = px(pin.lng); val y = py(pin.lat)
            paint.color = 0xFFFFFFFF.toInt(); c.drawCircle(x, y, ui.dp(9).toFloat(), paint)
            paint.color = pin.color; c.drawCircle(x, y, ui.dp(6).toFloat(), paint)
            c.drawText(pin.name, x, y - ui.dp(13), paint)
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { parent?.requestDisallowInterceptTouchEvent(true); downX = e.x; downY = e.y; lastX = e.x; lastY = e.y }
            MotionEvent.ACTION_MOVE -> {
                // The center moves opposite to the finger; cx wraps through it - floor(it), so
                // -0.01 becomes 0.99, while cy stops at the edges.
                cx = (cx - (e.x - lastX) / world).let { it - floor(it) }; cy = (cy - (e.y - lastY) / world).coerceIn(0.0, 1.0)
                lastX = e.x; lastY = e.y; invalidate()
            }
            // A release within 8 dp of the press counts as a tap; longer moves were pans.
            MotionEvent.ACTION_UP -> if (hypot(e.x - downX, e.y - downY) < ui.dp(8)) {
                // Picks the nearest pin and selects it only if it lies under 24 dp away.
                pins.minByOrNull { hypot(px(it.lng) - e.x, py(it.lat) - e.y) }?.takeIf { hypot(px(it.lng) - e.x, py(it.lat) - e.y) < ui.dp(24) }?.let { select(it.id) }
            }
        }
        // Always consumes the event so that the MOVE and UP events of the gesture reach this view.
        return true
    }

    private fun load(key: String) {
        // onDraw calls this on every frame for each missing tile, so keys already loading or
        // failed return at once.
        if (key in calls || key in failed) return
        val (tz, tx, ty) = key.split('/')
        // A template that does not yield a valid URL marks the key failed.
        val request = runCatching { Request.Builder().url(template.replace("{z}", tz).replace("{x}", tx).replace("{y}", ty)).header("User-Agent", MainActivity.USER_AGENT).build() }
            .getOrElse { failed.add(key); return }
        val g = stamp
        calls[key] = client(activity).newCall(request).also { call ->
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = finish(null)
                override fun onResponse(call: Call, response: Response) = finish(runCatching {
                    // The body is read only on a successful status; an error status, an unreadable
                    // body or bytes that do not decode give null and mark the key failed.
                    response.use { r -> r.body?.bytes()?.takeIf { r.isSuccessful }?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                }.getOrNull())
                // A tile of an older view (zoom, fit or pause since) is not kept.
                private fun finish(bitmap: Bitmap?) = activity.runOnUiThread {
                    // Checked on the UI thread, where stamp changes, so a result from before the
                    // last changed() leaves calls and the cache untouched.
                    if (g != stamp) return@runOnUiThread
                    calls.remove(key); if (bitmap != null) bitmaps.put(key, bitmap) else failed.add(key); invalidate()
                }
            })
        }
    }

    companion object {
        private var client: OkHttpClient? = null

        /** One client and disk cache for every team map; like the task map's, it follows no redirect. */
        @Synchronized private fun client(context: Context) = client ?: OkHttpClient.Builder()
            .cache(Cache(File(context.applicationContext.cacheDir, "team-map-tiles"), 32L * 1024 * 1024))
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false)
            .let(HostMap::install).build().also { client = it }
    }
}
