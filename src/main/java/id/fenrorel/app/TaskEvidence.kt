/*
 * Supplies evidence for tasks and driver reports. locate checks the fine-location permission and
 * the enabled GPS and network providers, then answers at once from the most accurate fresh
 * last-known fix. Otherwise it registers one listener on each provider plus a timeout on the main
 * looper, and a shared finished flag lets the first fresh fix, the timeout or the returned
 * canceller end the wait, so done is called at most once. prepare decodes a picked image twice,
 * first for its bounds and then with a power-of-two sample. It scales the result to the
 * longest-edge limit and writes a quality-85 JPEG into the CaptureRestore folder under the cache
 * directory.
 */
package id.fenrorel.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.math.max
import org.json.JSONObject

/** Evidence for tasks and driver reports: one location fix, and photos made ready to send. */
object TaskEvidence {
    /**
     * Longest edge in pixels of a prepared photo; both the sampling loop and the final scale are
     * measured against it.
     */
    private const val MAX_EDGE = 1280

    /**
     * Gives one fresh fix as {lat, lng, accuracy}, waiting at most [waitMs] for the providers. A fresh
     * last-known fix, or a missing permission, answers before this returns. The result cancels the wait.
     */
    fun locate(activity: MainActivity, waitMs: Long = 15_000, done: (JSONObject?, String?) -> Unit): () -> Unit {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            done(null, "Izinkan lokasi akurat terlebih dahulu."); return {}
        }
        val manager = activity.getSystemService(LocationManager::class.java)
        // Only GPS and network are considered, and a provider whose enabled check throws counts as
        // disabled.
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { runCatching { manager.isProviderEnabled(it) }.getOrDefault(false) }
        if (providers.isEmpty()) { done(null, "Aktifkan lokasi/GPS di HP terlebih dahulu."); return {} }
        // A fix without an accuracy never counts; its timestamp is turned from nanoseconds into
        // milliseconds so it shares the elapsedRealtime clock with the current time.
        fun fresh(l: Location?) = l != null && l.hasAccuracy() &&
            TaskLocationPolicy.fresh(l.latitude, l.longitude, l.accuracy, l.elapsedRealtimeNanos / 1_000_000L, SystemClock.elapsedRealtime())
        fun fix(l: Location) = JSONObject().put("lat", l.latitude).put("lng", l.longitude).put("accuracy", l.accuracy.toDouble())
        // Of the fresh last-known fixes, the one with the smallest accuracy radius wins; done is
        // then called synchronously and the returned canceller does nothing.
        providers.mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }.filter(::fresh)
            .minByOrNull { it.accuracy }?.let { done(fix(it), null); return {} }
        val handler = Handler(Looper.getMainLooper())
        // Shared by finish and the returned canceller: whichever runs first sets it, so listeners
        // are removed and done is reached only once.
        var finished = false
        // lateinit because finish names the listener before it is assigned; finish is only reached
        // after the assignment below.
        lateinit var listener: LocationListener
        val finish = { l: Location? ->
            if (!finished) {
                // The listener doubles as the token of the timeout posted with postAtTime, so this
                // removes a pending timeout too.
                finished = true; handler.removeCallbacksAndMessages(listener); runCatching { manager.removeUpdates(listener) }
                if (l != null) done(fix(l), null) else done(null, "Lokasi belum ditemukan. Coba di tempat terbuka.")
            }
        }
        listener = LocationListener { if (fresh(it)) finish(it) }
        // If any registration throws, finish(null) removes whatever was registered and reports the
        // not-found message; the canceller returned is a no-op.
        runCatching { providers.forEach { manager.requestLocationUpdates(it, 1_000L, 0f, listener, Looper.getMainLooper()) } }
            .onFailure { finish(null); return {} }
        // The deadline is set on the uptimeMillis clock, which postAtTime uses and which does not
        // advance during deep sleep.
        handler.postAtTime({ finish(null) }, listener, SystemClock.uptimeMillis() + waitMs)
        // The canceller repeats finish's cleanup but never calls done.
        return { if (!finished) { finished = true; handler.removeCallbacksAndMessages(listener); runCatching { manager.removeUpdates(listener) } } }
    }

    /** A JPEG of at most 1280 px on its longer edge, in the evidence folder; run it off the UI thread. */
    fun prepare(activity: MainActivity, uri: Uri): File {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the stream cannot be opened, the bounds stay unset and the require below throws
        // IllegalArgumentException.
        activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Pilih foto yang valid." }
        var sample = 1
        // Doubles the sample while half the longest edge still reaches 1280; a 4000×3000 photo
        // stops at sample 2 (4000/4 = 1000 < 1280) and decodes at about 2000×1500.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_EDGE) sample *= 2
        val decoded = activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
            ?: throw IllegalArgumentException("Pilih foto yang valid.")
        // Continuing the example, 1280/2000 gives 0.64 and a 1280×960 bitmap; a scale of 1 or more
        // keeps the decoded bitmap, so small photos are never enlarged.
        val scale = MAX_EDGE.toDouble() / max(decoded.width, decoded.height)
        val bitmap = if (scale >= 1.0) decoded else Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
        val dir = CaptureRestore.dir(activity.cacheDir).apply { mkdirs() }
        val file = File.createTempFile("prepared", ".jpg", dir)
        try {
            // A false compress trips the check; that or any other RuntimeException deletes the
            // half-written temp file before rethrowing.
            file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it)) { "Foto belum dapat disiapkan." } }
        } catch (e: RuntimeException) { file.delete(); throw e }
        // The scaled copy and its source are both recycled once written; the caller gets only the
        // file.
        if (bitmap !== decoded) decoded.recycle()
        bitmap.recycle()
        return file
    }
}
