/*
 * Shows a task location and the user's live position on an OpenStreetMap tile map, with zoom
 * buttons, a distance and accuracy label, and buttons to refetch the position or frame both
 * points. While attached, the outer view runs a polling loop on the main thread. Each tick prefers
 * a fresh shared fix from TaskLocationSession and otherwise calls TaskEvidence.locate, passing
 * results to position(), which updates the label and the inner MapCanvas. MapCanvas keeps a center
 * and zoom, draws cached 256-pixel tiles and fetches missing ones through one shared OkHttp
 * client. Counters in both classes drop callbacks that arrive after a stop or a view change.
 */
package id.fenrorel.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class TaskMapPreview(private val activity: MainActivity, private val ui: NativeUi, private val lat: Double, private val lng: Double, private val radius: Double) : LinearLayout(activity) {
  private val handler = Handler(Looper.getMainLooper())
  private var running = false
  /**
   * start and stop bump generation, and a locate callback compares the value it captured, so
   * results from before the last stop are ignored.
   */
  private var generation = 0
  /**
   * Holds elapsedRealtime milliseconds of the last applied fix, where 0 means none yet; the
   * staleness check and the re-request test both treat 0 specially.
   */
  private var lastFixAt = 0L
  /**
   * A non-null value means a locate request is in flight, so ticks won't start another.
   */
  private var cancelFix: (() -> Unit)? = null
  private var locationMessage = "Posisi Anda belum tersedia"
  private val label = ui.text("Mencari posisi Anda…", 12f, ui.muted)
  private val map = MapCanvas()
  /**
   * Reposts itself every 15 s, so an early return ends the loop; an interaction that is not ready
   * also calls stop.
   */
  private val tick = object : Runnable { override fun run() {
    if (!running) return
    if (!activity.interactionReady()) { stop(); return }
    // Hide the own position once the last fix is older than 30 seconds.
    if (lastFixAt > 0L && SystemClock.elapsedRealtime() - lastFixAt > 30_000L) { map.own = null; map.invalidate(); label.text = "Posisi Anda belum diperbarui · menunggu GPS" }
    // The shared fix time is converted from nanoseconds to milliseconds so it uses the same clock
    // as lastFixAt.
    val shared = TaskLocationSession.lastFix
    if (shared != null && TaskLocationPolicy.fresh(shared.latitude, shared.longitude, shared.accuracy.toDouble(),
        shared.elapsedRealtimeNanos / 1_000_000L, SystemClock.elapsedRealtime())) position(shared.latitude, shared.longitude, shared.accuracy.toDouble(), shared.elapsedRealtimeNanos / 1_000_000L)
    else if (cancelFix == null && (lastFixAt == 0L || SystemClock.elapsedRealtime() - lastFixAt >= 20_000L)) {
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
      // completed catches a callback that runs synchronously inside locate, so cancelFix is not
      // left holding a cancel for a finished request.
      val g = generation; var completed = false
      // A failed fix keeps the old marker and shows the error text, or a default wait message when
      // that text is null.
      val cancel = TaskEvidence.locate(activity, 1_000) { fix, errorText -> completed = true; if (g != generation) return@locate; cancelFix = null; if (fix != null) position(fix.getDouble("lat"), fix.getDouble("lng"), fix.getDouble("accuracy"), SystemClock.elapsedRealtime()) else { locationMessage = errorText ?: "Menunggu GPS"; label.text = locationMessage } }
      cancelFix = if (completed) null else cancel
      } else label.text = "Izinkan lokasi untuk melihat posisi Anda di peta"
    }
    handler.postDelayed(this, 15_000)
  } }
  init { orientation = VERTICAL
    val frame = FrameLayout(activity); frame.background = ui.shape(0xffeaf2f6.toInt(), 16); frame.clipToOutline = true
    frame.addView(map, FrameLayout.LayoutParams(-1, -1))
    val controls = ui.col()
    listOf("+" to 1, "−" to -1).forEach { controls.addView(ui.button(it.first, false) { map.zoom(it.second) }, LinearLayout.LayoutParams(ui.dp(46), ui.dp(46))) }
    frame.addView(controls, FrameLayout.LayoutParams(ui.dp(46), -2, Gravity.END or Gravity.TOP).apply { topMargin = ui.dp(10); rightMargin = ui.dp(10) })
    val osm = ui.text("© OpenStreetMap contributors", 10f, ui.black).apply { setPadding(ui.dp(7), ui.dp(4), ui.dp(7), ui.dp(4)); setBackgroundColor(0xeeffffff.toInt()); setOnClickListener { runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.openstreetmap.org/copyright"))) } } }
    frame.addView(osm, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.BOTTOM)); addView(frame, LinearLayout.LayoutParams(-1, ui.dp(230)))
    addView(ui.text("● Anda     ◆ Lokasi tugas" + if (radius > 0) " · radius ${radius.toInt()} m" else "", 12f, ui.red, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(10) })
    addView(label, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(7) })
    val controlsRow = ui.row()
    // Resetting lastFixAt makes the next tick request a fix at once, and retry clears failed
    // tiles.
    controlsRow.addView(ui.button("Posisi saya", false) { activity.requestTaskLocation { lastFixAt = 0L; start(); map.fit(); map.retry() } }, LinearLayout.LayoutParams(0, -2, 1f))
    controlsRow.addView(ui.button("Lihat keduanya", false) { map.fit(); map.retry() }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(6) })
    addView(controlsRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(8) })
  }
  /**
   * Requires attachment; the running flag stops repeated calls from starting a second tick loop.
   */
  fun start() { if (running || !isAttachedToWindow) return; running = true; generation++; map.resumeTiles(); handler.post(tick) }
  /**
   * Removing all callbacks ends the tick loop, and pauseTiles also cancels in-flight tile calls.
   */
  fun stop() { running = false; generation++; handler.removeCallbacksAndMessages(null); cancelFix?.invoke(); cancelFix = null; map.pauseTiles() }
  override fun onAttachedToWindow() { super.onAttachedToWindow(); start() }
  override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }
  /**
   * Only the first fix refits the map, so later fixes keep a manual zoom. Under 1000 m the
   * distance shows whole meters, otherwise kilometers with one decimal in Indonesian format, so
   * 1534 m becomes 1,5 km.
   */
  private fun position(latitude: Double, longitude: Double, accuracy: Double, at: Long) { lastFixAt = at; val firstFix = map.own == null; map.own = Triple(latitude, longitude, accuracy)
    val m = TaskLocationPolicy.distance(latitude, longitude, lat, lng)
    locationMessage = "${if (m < 1000.0) "${m.roundToInt()} m" else String.format(Locale("id", "ID"), "%.1f km", m / 1000.0)} dari lokasi tugas · GPS ±${accuracy.roundToInt()} m"
    label.text = locationMessage
    if (firstFix) map.fit() else map.invalidate(); }
  /**
   * cx and cy are the view center in TaskMapGeometry units, and multiplying by world converts them
   * to pixels at zoom z.
   */
  private inner class MapCanvas : View(activity) {
    private var z = 16
    private var cx = TaskMapGeometry.x(lng)
    private var cy = TaskMapGeometry.y(lat)
    /**
     * tile is 256 dp in pixels and world is the map width at zoom z; at density 2 and z 16 that is
     * 512 × 65536 pixels.
     */
    private val tile get() = 256.0 * resources.displayMetrics.density
    private val world get() = tile * (1 shl z)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * bitmaps holds up to 32 tiles by z/x/y key. calls prevents duplicate fetches. failed stops a
     * failing tile from being refetched on every draw until retry or changed clears it.
     */
    private val bitmaps = LruCache<String, Bitmap>(32)
    private val calls = LinkedHashMap<String, Call>()
    private val failed = LinkedHashSet<String>()
    var own: Triple<Double, Double, Double>? = null
    /**
     * Bumped on every view change or pause, and tile replies with an older stamp are discarded.
     */
    private var stamp = 0
    private var active = false
    init { contentDescription = "Peta lokasi tugas. Penanda hijau lokasi tugas; titik biru posisi Anda." }
    /**
     * Centers on the midpoint of the task and own position, or the task alone without a fix. The
     * zoom must fit their spread plus the radius on both sides into the view less 100 by 90 dp,
     * but never less than 80 dp each way.
     */
    fun fit() { val tx = TaskMapGeometry.x(lng); val ty = TaskMapGeometry.y(lat)
      val ox = own?.let { TaskMapGeometry.x(it.second) } ?: tx; val oy = own?.let { TaskMapGeometry.y(it.first) } ?: ty
      cx = TaskMapGeometry.centerX(tx, ox); cy = (ty + oy) / 2.0
      // Radius as a fraction of the world width at the task latitude.
      val r = radius.coerceAtLeast(0.0) / (40_075_016 * cos(Math.toRadians(lat.coerceIn(-85.0, 85.0)))).coerceAtLeast(1.0)
      z = TaskMapGeometry.zoom(abs(TaskMapGeometry.dx(tx, ox)) + r * 2.0,
        abs(ty - oy) + 2.0 * r, (width.toDouble() / resources.displayMetrics.density - 100.0).coerceAtLeast(80.0),
        (height.toDouble() / resources.displayMetrics.density - 90.0).coerceAtLeast(80.0)); changed() }
    fun zoom(delta: Int) { z = (z + delta).coerceIn(1, 18); changed() }
    /**
     * Cancelled calls later reach finish with a stale stamp and are ignored rather than marked
     * failed.
     */
    private fun changed() { stamp++; calls.values.toList().forEach { it.cancel() }; calls.clear(); failed.clear(); invalidate() }
    fun retry() { failed.clear(); invalidate() }
    fun pauseTiles() { active = false; changed() }
    fun resumeTiles() { active = true; invalidate() }
    /**
     * Before layout, width and height are 0, so fit falls back to the 80 dp floor.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = fit()
    private fun px(lon: Double) = (width / 2.0 + TaskMapGeometry.dx(TaskMapGeometry.x(lon), cx) * world).toFloat()
    private fun py(latitude: Double) = (height / 2.0 + (TaskMapGeometry.y(latitude) - cy) * world).toFloat()
    override fun onDraw(c: Canvas) { super.onDraw(c); c.drawColor(0xffeaf2f6.toInt())
      // left and top are the view's corner in world pixels, and the loops cover every tile index
      // the view overlaps.
      val left = cx * world - width / 2; val top = cy * world - height / 2; val count = 1 shl z; var drawn = 0
      for (x in floor(left / tile).toInt()..floor((left + width) / tile).toInt()) for (yIndex in floor(top / tile).toInt()..floor((top + height) / tile).toInt()) {
        // Rows outside the map are skipped, while columns wrap with a positive modulo, so x = -1
        // at z 2 loads column 3.
        if (yIndex < 0 || yIndex >= count) continue
        val key = "$z/${((x % count) + count) % count}/$yIndex"; val dest = RectF((x * tile - left).toFloat(), (yIndex * tile - top).toFloat(), ((x + 1) * tile - left).toFloat(), ((yIndex + 1) * tile - top).toFloat())
        // load itself skips keys that are already in flight or have failed.
        val bitmap = bitmaps.get(key); if (bitmap != null) { c.drawBitmap(bitmap, null, dest, paint); drawn++ } else if (active && isShown && activity.interactionReady()) load(key)
      }
      // Once any tile has failed, the hint points to the Lihat keduanya button, which retries.
      if (drawn == 0) { paint.color = 0xff617882.toInt(); paint.textSize = ui.dp(12).toFloat(); paint.textAlign = Paint.Align.CENTER; c.drawText(if (failed.isEmpty()) "Memuat peta…" else "Peta belum dimuat · coba Lihat keduanya", width / 2f, height - ui.dp(36).toFloat(), paint) }
      // Converts meters to pixels for the circles; at latitude 0 with world = 2^24 px this is
      // about 2.4 m per pixel.
      val tx = px(lng); val ty = py(lat); val groundMetersPerPixel = 40_075_016 * cos(Math.toRadians(lat.coerceIn(-85.0, 85.0))) / world
      if (radius > 0) { paint.color = 0x2021a17b; paint.style = Paint.Style.FILL; c.drawCircle(tx, ty, (radius / groundMetersPerPixel).toFloat().coerceAtMost(width * 2f), paint); paint.style = Paint.Style.STROKE; paint.strokeWidth = ui.dp(1).toFloat(); paint.color = 0xaa159570.toInt(); c.drawCircle(tx, ty, (radius / groundMetersPerPixel).toFloat().coerceAtMost(width * 2f), paint); paint.style = Paint.Style.FILL }
      // The accuracy halo stays between 12 dp and the view width so it remains visible.
      own?.let { position -> val x = px(position.second); val y = py(position.first); paint.color = 0x25258be7; c.drawCircle(x, y, (position.third / groundMetersPerPixel).toFloat().coerceIn(ui.dp(12).toFloat(), width.toFloat()), paint) }
      // The label box is kept inside the view horizontally and at least 23 dp from the top. The
      // typeface is reset because paint is shared.
      fun marker(x: Float, y: Float, color: Int, title: String) { paint.color = 0xffffffff.toInt(); c.drawCircle(x, y, ui.dp(9).toFloat(), paint); paint.color = color; c.drawCircle(x, y, ui.dp(6).toFloat(), paint); paint.textAlign = Paint.Align.CENTER; paint.textSize = ui.dp(11).toFloat(); paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD); val w = paint.measureText(title) + ui.dp(14); val left = (x - w / 2f).coerceIn(0f, (width - w).coerceAtLeast(0f)); val baseY = (y - ui.dp(15)).coerceAtLeast(ui.dp(23).toFloat()); paint.color = 0xffffffff.toInt(); c.drawRoundRect(left, baseY - ui.dp(22), left + w, baseY, ui.dp(8).toFloat(), ui.dp(8).toFloat(), paint); paint.color = color; c.drawText(title, left + w / 2f, baseY - ui.dp(7), paint); paint.typeface = Typeface.DEFAULT }
      marker(tx, ty, 0xff168466.toInt(), "Tugas"); own?.let { marker(px(it.second), py(it.first), 0xff087fce.toInt(), "Anda") } }
    /**
     * finish is posted to the main thread, and it stores a result only if stamp is unchanged and
     * tiles are active; otherwise it recycles the bitmap.
     */
    private fun load(key: String) { if (calls.containsKey(key) || failed.contains(key)) return; val g = stamp
      val call = tiles(activity).newCall(Request.Builder().url("https://tile.openstreetmap.org/$key.png").header("User-Agent", "FieldTaskApp/1.9.2 (+https://fieldtask.example)").build()); calls[key] = call
      call.enqueue(object : Callback { override fun onFailure(call: Call, e: IOException) = finish(null); override fun onResponse(call: Call, response: Response) {
        // A tile is accepted only when the response succeeds, the Content-Type starts with image/,
        // and the body has at most 1,048,576 bytes, since request(1_048_577) returns true when
        // more are available. Bounds are decoded first so only 256×256 images are fully decoded,
        // and any exception yields null.
        val bitmap = runCatching { response.use { r -> val body = r.body; val source = body?.source(); if (!r.isSuccessful || !(r.header("Content-Type", "") ?: "").startsWith("image/") || source == null || source.request(1_048_577L)) null else { val bytes = source.readByteArray(); val info = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, info); if (info.outWidth != 256 || info.outHeight != 256) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size) } } }.getOrNull(); finish(bitmap)
      }
      private fun finish(bitmap: Bitmap?) { post { if (g == stamp && active) { calls.remove(key); if (bitmap != null) bitmaps.put(key, bitmap) else failed.add(key); invalidate() } else bitmap?.recycle() } }
    }) } }
  companion object {
    private var client: OkHttpClient? = null
    @Synchronized private fun tiles(context: Context) = client ?: OkHttpClient.Builder().cache(Cache(File(context.applicationContext.cacheDir, "task-map-tiles"), 48L * 1024 * 1024)).connectTimeout(12, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).let(HostMap::install).build().also { client = it }
  }
}
