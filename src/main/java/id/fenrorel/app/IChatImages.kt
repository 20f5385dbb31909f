/*
 * Loads chat message photos lazily into list rows and shows them full screen on tap. bind records
 * the generation, company, user and room, then waits until the image view is attached and partly
 * on screen before downloading through a dedicated HTTP client. Downloads are size-checked,
 * decoded with subsampling and corrected for EXIF orientation off the UI thread. Results go back
 * to the UI thread, where they are shown and cached only if the recorded state still matches.
 * beginRender cancels pending calls and makes older binds stale, and clear also empties the
 * byte-sized bitmap cache.
 */
package id.fenrorel.app

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.media.ExifInterface
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Response

internal class IChatImages(
    internal val a: MainActivity,
    private val ui: NativeUi,
    private val room: () -> Long?
) {
    // Bumped on each render so that loads started for an earlier render are dropped.
    private var generation = 0
    /**
     * The own dispatcher allows at most two downloads at once. Redirects are not followed, so a
     * 3xx reply fails the isSuccessful check and the row shows the retry label.
     */
    private val http = a.chatApi().http.newBuilder()
        .dispatcher(Dispatcher().apply {
            maxRequests = 2
            maxRequestsPerHost = 2
        })
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * In-flight calls, kept so beginRender can cancel them; finish removes each one on the UI
     * thread.
     */
    internal val calls = mutableSetOf<Call>()
    /**
     * Capacity is in bytes because sizeOf returns the allocation size. For example, a 1000×1000
     * ARGB_8888 bitmap takes 4,000,000 bytes, so two fit in 8,388,608 and a third evicts the least
     * recently used.
     */
    internal val cache = object : LruCache<Long, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: Long, value: Bitmap): Int = value.allocationByteCount
    }

    fun beginRender() {
        generation++
        calls.toList().forEach { it.cancel() }
        calls.clear()
    }

    fun clear() { beginRender(); cache.evictAll() }

    fun bind(id: Long, image: ImageView, label: TextView) {
        val g = generation; val company = a.chatCompany(); val user = a.chatUser(); val target = room()
        // Stops every scroll event from starting another request. Only a tap resets it, and it
        // stays set even when no request could be built.
        var attempted = false
        fun valid() = g == generation && a.interactionReady() && a.routeAvailable("iChat") && room() == target && a.chatCompany() == company && a.chatUser() == user
        fun load() {
            if (attempted || !valid() || !image.isAttachedToWindow) return
            // Returns false while no part of the view is visible, so off-screen rows wait for the
            // scroll listener.
            if (!image.getLocalVisibleRect(Rect())) return
            attempted = true
            val cached = cache[id]
            if (cached != null) {
                show(image, label, cached)
                return
            }
            val request = a.chatAuthorizedRequest("/api/v1/chat/file?id=$id")?.get()?.build() ?: return
            label.text = "Memuat foto…"; label.visibility = View.VISIBLE
            val pending = http.newCall(request)
            calls += pending
            pending.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = finish(call, null)
                override fun onResponse(call: Call, response: Response) {
                    val decoded = runCatching {
                        response.use { r ->
                            require(r.isSuccessful)
                            val body = r.body ?: error("Empty image")
                            require(body.contentType()?.type == "image")
                            // An unknown length (-1) passes this check, so the loop below enforces
                            // the same 25 MiB cap while copying.
                            require(body.contentLength() <= 26_214_400L)
                            // A temp file lets the bounds pass, the full decode and the EXIF read
                            // all use the same bytes. The finally block deletes it.
                            val file = File.createTempFile("ichat-preview-", ".tmp", a.cacheDir)
                            try {
                                body.byteStream().use { input ->
                                    file.outputStream().use { output ->
                                        var total = 0L
                                        val buffer = ByteArray(32 * 1024)
                                        while (true) {
                                            val count = input.read(buffer)
                                            if (count < 0) break
                                            total += count
                                            require(total <= 26_214_400L)
                                            output.write(buffer, 0, count)
                                        }
                                    }
                                }
                                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                                BitmapFactory.decodeFile(file.path, bounds)
                                // The first decode reads only the dimensions, and the sample size
                                // chosen from them keeps the real decode smaller.
                                val options = BitmapFactory.Options().apply { inSampleSize = ChatImageBounds.sample(bounds.outWidth, bounds.outHeight) }
                                val raw = BitmapFactory.decodeFile(file.path, options) ?: error("Invalid image")
                                // An unreadable EXIF block counts as normal orientation, which
                                // leaves the matrix as identity.
                                val orientation = runCatching { ExifInterface(file.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
                                val matrix = Matrix().apply {
                                when (orientation) {
                                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                                    ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                                    ExifInterface.ORIENTATION_TRANSPOSE -> { setRotate(90f); postScale(-1f, 1f) }
                                    ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                                    ExifInterface.ORIENTATION_TRANSVERSE -> { setRotate(-90f); postScale(-1f, 1f) }
                                    ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(-90f)
                                    else -> {}
                                }
                                }
                                // createBitmap can return the input itself for an identity matrix,
                                // so raw is recycled only when a new bitmap was made.
                                Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, matrix, true).also { if (it !== raw) raw.recycle() }
                            } finally { file.delete() }
                        }
                    }.getOrNull()
                    finish(call, decoded)
                }
                private fun finish(call: Call, bitmap: Bitmap?) = a.runOnUiThread {
                    calls.remove(call)
                    // Calls cancelled by beginRender also arrive here. Their generation no longer
                    // matches, so any bitmap is freed instead of cached.
                    if (!valid()) { bitmap?.recycle(); return@runOnUiThread }
                    if (bitmap != null) { cache.put(id, bitmap); show(image, label, bitmap) }
                    else { label.text = "Foto belum dimuat\nKetuk untuk mencoba lagi"; label.visibility = View.VISIBLE }
                }
            })
        }
        val scroll = ViewTreeObserver.OnScrollChangedListener { load() }
        image.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // load is posted so that it runs after layout, when the visible-rect check has real
            // bounds.
            override fun onViewAttachedToWindow(v: View) { v.viewTreeObserver.addOnScrollChangedListener(scroll); v.post { load() } }
            // Removing a listener from a dead ViewTreeObserver throws, so the removal checks
            // isAlive first.
            override fun onViewDetachedFromWindow(v: View) { if (v.viewTreeObserver.isAlive) v.viewTreeObserver.removeOnScrollChangedListener(scroll) }
        })
        // A cached photo opens full screen. Otherwise the guard is cleared and the download is
        // tried again.
        image.setOnClickListener { if (!valid()) return@setOnClickListener; cache[id]?.let { open(it) } ?: run { attempted = false; load() } }
    }

    private fun show(image: ImageView, label: TextView, bitmap: Bitmap) {
        image.setImageBitmap(bitmap); label.visibility = View.GONE
        image.contentDescription = "Foto pesan. Ketuk untuk memperbesar."
    }

    /**
     * Shows the bitmap fit-centred in a full-screen dialog, with a translucent top bar that
     * dismisses it.
     */
    private fun open(bitmap: Bitmap) {
        val dialog = Dialog(a, android.R.style.Theme_Material_NoActionBar_Fullscreen)
        val frame = FrameLayout(a).apply { setBackgroundColor(0xFF041322.toInt()) }
        frame.addView(ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(bitmap); contentDescription = "Foto pesan diperbesar" }, FrameLayout.LayoutParams(-1, -1))
        frame.addView(ui.text("‹  Kembali", 16f, 0xFFFFFFFF.toInt(), true).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(ui.dp(18), 0, ui.dp(18), 0); setBackgroundColor(0xB0041322.toInt()); ui.click(this) { dialog.dismiss() } }, FrameLayout.LayoutParams(-1, ui.dp(56), Gravity.TOP))
        dialog.setContentView(frame)
        a.showAppDialog(dialog)
    }

}
