/*
 * Embeds a CameraX preview and capture button in a layout, binds preview and still capture to the
 * activity lifecycle, and hands one downscaled JPEG (or an error message) to a callback. The epoch
 * counter ties every asynchronous callback to the session that created it. stop() increments it,
 * so any observer, provider listener or capture result from an earlier session does nothing.
 * Capture callbacks run on a private single thread for encoding and return to the main thread
 * before touching views.
 */
package id.fenrorel.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Size
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * When fx is null the button is enabled or disabled directly; otherwise fx's methods carry its
 * ready, busy and rejected states.
 */
internal class KspCamera(
    private val activity: MainActivity,
    private val ui: NativeUi,
    private val fx: KspFx? = null,
) {
    /**
     * Capture callbacks and the JPEG encoding in jpeg() run on this thread, off the main thread.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var capture: ImageCapture? = null
    private var unobserve: (() -> Unit)? = null
    /**
     * open() reads this after its own stop(). A callback whose captured value no longer equals it
     * belongs to an ended session.
     */
    private var epoch = 0

    fun granted(): Boolean =
        ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun ask() {
        // The outcome arrives through the activity's permission-result callback under the REQUEST
        // code.
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), REQUEST)
    }

    fun stop() {
        // Incremented before unbinding, so in-flight callbacks are invalidated even if unbinding
        // throws.
        epoch++
        runCatching {
            val cameraProvider = provider
            val boundPreview = preview
            val boundCapture = capture
            // All three are set only after a successful bind; any failure while unbinding is
            // swallowed by runCatching.
            if (cameraProvider != null && boundPreview != null && boundCapture != null) {
                cameraProvider.unbind(boundPreview, boundCapture)
            }
        }
        preview = null
        capture = null
        // Removes the stream-state observer registered by open(), so a stale preview cannot toggle
        // the button.
        unobserve?.invoke()
        unobserve = null
    }

    fun close() {
        stop()
        // After shutdown the executor takes no new tasks, so this instance should not be opened
        // again.
        executor.shutdown()
    }

    fun open(
        parent: LinearLayout,
        front: Boolean,
        label: String,
        alive: () -> Boolean,
        done: (ByteArray?, String?) -> Unit,
    ) {
        // Ends any previous session first; session then identifies this session's callbacks.
        stop()
        val session = epoch
        val viewport = FrameLayout(activity)
        val camera = PreviewView(activity).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
            contentDescription = label
        }
        // -1 is MATCH_PARENT for both width and height.
        viewport.addView(camera, FrameLayout.LayoutParams(-1, -1))
        ui.add(parent, viewport, 300, 12)
        val state = ui.text("Menyiapkan kamera…", 13f, ui.muted)
        ui.add(parent, state, bottom = 8)
        lateinit var take: TextView
        // This placeholder only rejects taps until binding succeeds and replaces the listener.
        // lateinit lets the lambda refer to take.
        take = ui.button("Ambil foto") {
            fx?.tolak(take)
        }
        ui.add(parent, take, 0, 12)
        fun setTakeReady(ready: Boolean) {
            if (fx == null) {
                take.isEnabled = ready
                take.alpha = if (ready) 1f else 0.45f
            } else if (ready) {
                fx.aktif(take)
            } else {
                fx.nonaktif(take, "Kamera masih disiapkan. Tunggu sampai tertulis Kamera siap.")
            }
        }
        setTakeReady(false)

        // Only a STREAMING state enables the button. Any other state disables it again but leaves
        // the status text as it is.
        camera.previewStreamState.observe(activity) { stream ->
            if (session != epoch) return@observe
            val ready = stream == PreviewView.StreamState.STREAMING
            setTakeReady(ready)
            if (ready) state.text = "Kamera siap"
        }
        unobserve = { camera.previewStreamState.removeObservers(activity) }
        camera.post {
            // Checked again because stop() or the host may have ended the session before this
            // posted block ran.
            if (session != epoch || !alive()) return@post
            val future = ProcessCameraProvider.getInstance(activity)
            future.addListener({
                if (session != epoch || !alive()) return@addListener
                runCatching {
                    val cameraProvider = future.get()
                    provider = cameraProvider
                    val viewPreview = Preview.Builder().build().also {
                        it.setSurfaceProvider(camera.surfaceProvider)
                    }
                    val cameraCapture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setTargetResolution(Size(1600, 1200))
                        .build()
                    preview = viewPreview
                    capture = cameraCapture
                    val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
                    // If this throws, for example when no camera matches the selector, onFailure
                    // shows the unavailable message and the button keeps rejecting taps.
                    cameraProvider.bindToLifecycle(activity, selector, viewPreview, cameraCapture)
                    take.setOnClickListener {
                        // The identity check rejects taps after stop() cleared capture. The lock
                        // check prevents a second capture while one is busy.
                        if (capture !== cameraCapture || isTakeLocked(take)) {
                            fx?.tolak(take)
                            return@setOnClickListener
                        }
                        val lepas = fx?.sibuk(take)
                        if (fx == null) take.isEnabled = false
                        state.text = "Menyiapkan foto…"
                        cameraCapture.takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
                            override fun onCaptureSuccess(image: ImageProxy) {
                                // The image is closed even when encoding throws, and runCatching
                                // keeps that failure for done.
                                val result = try {
                                    runCatching { jpeg(image, front) }
                                } finally {
                                    image.close()
                                }
                                activity.runOnUiThread {
                                    lepas?.invoke()
                                    // stop() runs before done, so the caller receives the bytes
                                    // after the camera is unbound.
                                    if (session == epoch && alive()) {
                                        fx?.nonaktif(take, "Foto sudah diambil.")
                                        stop()
                                        done(result.getOrNull(), result.exceptionOrNull()?.let { it.message ?: "Foto gagal disiapkan." })
                                    } else {
                                        // Bytes from a session that has ended are zeroed instead
                                        // of delivered.
                                        result.getOrNull()?.fill(0)
                                    }
                                }
                            }

                            override fun onError(e: ImageCaptureException) {
                                activity.runOnUiThread {
                                    lepas?.invoke()
                                    if (session != epoch || !alive()) return@runOnUiThread
                                    // Re-enables the button so the user can retry in the same
                                    // session.
                                    if (fx == null) take.isEnabled = true
                                    state.text = "Foto gagal diambil. Coba lagi."
                                    fx?.toast("Foto gagal diambil. Coba lagi.", KspFxSpec.Jenis.GALAT)
                                }
                            }
                        })
                    }
                }.onFailure {
                    state.text = "Kamera tidak tersedia di HP ini."
                }
            }, ContextCompat.getMainExecutor(activity))
        }
    }

    /**
     * With fx, its mati state decides the lock; without fx, a disabled button counts as locked.
     */
    private fun isTakeLocked(take: TextView): Boolean = fx?.mati(take) ?: !take.isEnabled

    companion object {
        const val REQUEST = 7349
        // Upper bound for the encoded JPEG size in bytes.
        const val MAX = 2_031_616

        /**
         * Rotates by the sensor's rotationDegrees, mirrors front-camera shots horizontally, limits
         * the longer side to 1280 px, then lowers JPEG quality until the output fits MAX.
         */
        private fun jpeg(image: ImageProxy, front: Boolean): ByteArray {
            val raw = image.toBitmap()
            val mirror = Matrix().apply {
                postRotate(image.imageInfo.rotationDegrees.toFloat())
                if (front) postScale(-1f, 1f)
            }
            val rotated = Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, mirror, true)
            // createBitmap may return the same instance, so raw is recycled only when a new bitmap
            // was made.
            if (rotated != raw) raw.recycle()
            // For example, 1200×1600 gives factor 0.8, which yields 960×1280. Images already
            // within 1280 px keep factor 1.0.
            val factor = (1280.0 / maxOf(rotated.width, rotated.height)).coerceAtMost(1.0)
            val bitmap = Bitmap.createScaledBitmap(
                rotated,
                (rotated.width * factor).toInt().coerceAtLeast(1),
                (rotated.height * factor).toInt().coerceAtLeast(1),
                true,
            )
            if (bitmap != rotated) rotated.recycle()
            try {
                // Quality steps down 85, 75, 60, 45, and the first encoding of at most MAX bytes
                // is returned.
                for (quality in listOf(85, 75, 60, 45)) {
                    val output = ByteArrayOutputStream()
                    // A false result from compress becomes an IllegalArgumentException through
                    // require.
                    require(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output))
                    if (output.size() <= MAX) return output.toByteArray()
                }
                // Reached when even quality 45 exceeds MAX. The message reaches done through the
                // caller's runCatching.
                throw IllegalArgumentException("Foto terlalu besar. Ambil ulang.")
            } finally {
                // Runs after either return or throw. The returned array is a copy, so recycling
                // does not affect it.
                bitmap.recycle()
            }
        }
    }
}
