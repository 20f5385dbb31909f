/*
 * Obtains one fresh, plausible location fix by listening to the GPS and network providers, plus
 * the fused provider on API 31 and up, on the main looper. fix() seeds a best candidate from
 * last-known locations, then offer() replaces it from live updates, preferring GPS and then
 * tighter accuracy. Accuracy thresholds, the settle check and the timeout all end in finish(),
 * which reports through done at most once because of the stopped flag. stop() is idempotent and
 * also serves as the returned canceller. Ages come from elapsed-realtime clocks, and the chosen
 * Location is converted to IspFix.
 */
package id.fenrorel.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.time.Instant

// Semua syarat keputusan memakai elapsedRealtime, bukan jam dinding.
object IspGps {
    const val MAX_AGE_MS = 30_000L
    const val TIMEOUT_MS = 25_000L
    private const val SETTLE_MS = 8_000L

    // API 31 ke atas memakai isMock; sebelumnya isFromMockProvider.
    fun isMock(location: Location): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock
        else @Suppress("DEPRECATION") location.isFromMockProvider

    fun toFix(location: Location): IspFix = IspFix(
        location.latitude,
        location.longitude,
        location.accuracy.toDouble(),
        Instant.ofEpochMilli(location.time).toString(),
        isMock(location),
        location.provider ?: "unknown",
    )

    /**
     * Subtracts two elapsed-realtime nanosecond readings, so changes to the wall clock do not
     * affect it; for example, a 3_500_000_000 ns difference gives 3500 ms.
     */
    private fun ageMs(location: Location): Long =
        (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000

    /**
     * Null is never usable. Otherwise the location must be strictly newer than newerThanNanos,
     * pass IspFlow.freshFix against MAX_AGE_MS, have in-range coordinates and not sit exactly at
     * 0,0.
     */
    private fun usable(location: Location?, newerThanNanos: Long = 0L): Boolean =
        location != null &&
            location.elapsedRealtimeNanos > newerThanNanos &&
            IspFlow.freshFix(
                ageMs(location),
                if (location.hasAccuracy()) location.accuracy else null,
                MAX_AGE_MS,
            ) &&
            location.latitude in -90.0..90.0 &&
            location.longitude in -180.0..180.0 &&
            (location.latitude != 0.0 || location.longitude != 0.0)

    /**
     * Any b beats null, and GPS beats non-GPS regardless of accuracy. Otherwise only a strictly
     * smaller accuracy wins, so a tie keeps a.
     */
    private fun better(a: Location?, b: Location): Boolean {
        if (a == null) return true
        val aGps = a.provider == LocationManager.GPS_PROVIDER
        val bGps = b.provider == LocationManager.GPS_PROVIDER
        if (aGps != bGps) return bGps
        return b.accuracy < a.accuracy
    }

    fun now(): Long = SystemClock.elapsedRealtimeNanos()

    // Mengembalikan pembatal. Cache hanya dipakai jika lahir setelah newerThanNanos
    // dan lolos kesegaran.
    fun fix(context: Context, newerThanNanos: Long = 0L, done: (IspFix?, String?) -> Unit): () -> Unit {
        val grant = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        if (grant != PackageManager.PERMISSION_GRANTED) {
            done(null, "Izinkan lokasi akurat untuk tombol kunjungan.")
            return {}
        }

        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val handler = Handler(Looper.getMainLooper())
        val started = SystemClock.elapsedRealtime()
        var stopped = false
        var best: Location? = null
        lateinit var listener: LocationListener
        lateinit var timeout: Runnable
        lateinit var settle: Runnable

        fun stop() {
            if (stopped) return
            stopped = true
            runCatching { manager.removeUpdates(listener) }
            handler.removeCallbacks(timeout)
            handler.removeCallbacks(settle)
        }

        fun finish() {
            if (stopped) return
            // best is checked again because it may have aged past freshness since it was stored.
            // stop() runs before done, so done cannot trigger a second finish.
            val chosen = best?.takeIf { usable(it, newerThanNanos) }
            stop()
            if (chosen == null) {
                done(null, "Lokasi belum ditemukan dalam 25 detik. Coba di tempat terbuka lalu ketuk lagi.")
            } else {
                done(toFix(chosen), null)
            }
        }

        fun offer(location: Location) {
            if (stopped || !usable(location, newerThanNanos)) return
            // A best that has gone stale is replaced even by a less accurate newcomer, because the
            // newcomer has already passed usable.
            if (better(best, location) || !usable(best, newerThanNanos)) best = location
            val elapsed = SystemClock.elapsedRealtime() - started
            val b = best ?: return
            // GPS <= 25 m atau sumber apa pun <= 10 m langsung selesai;
            // setelah masa tunggu, <= 50 m sudah cukup.
            val gpsReady = b.provider == LocationManager.GPS_PROVIDER && b.accuracy <= 25f
            // For example, a GPS fix at 20 m finishes at once, while a network fix at 30 m
            // finishes only once 8 s have passed.
            when {
                gpsReady || b.accuracy <= 10f -> finish()
                elapsed >= SETTLE_MS && b.accuracy <= 50f -> finish()
            }
        }

        listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = offer(location)
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }
        timeout = Runnable { finish() }
        // Covers the case where no update arrives after the settle period, so offer never reaches
        // its own elapsed check.
        settle = Runnable {
            val b = best
            if (!stopped && b != null && b.accuracy <= 50f && usable(b, newerThanNanos)) finish()
        }

        val candidates = buildList {
            add(LocationManager.GPS_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) add(LocationManager.FUSED_PROVIDER)
        }
        // A failure while listing providers is treated as having no providers.
        val providers = runCatching {
            candidates.filter { it in manager.allProviders && manager.isProviderEnabled(it) }
        }.getOrDefault(emptyList())
        if (providers.isEmpty()) {
            // Nothing is registered or posted yet, so setting the flag is enough to stop, and the
            // returned canceller does nothing.
            stopped = true
            done(null, "Layanan lokasi belum aktif. Aktifkan GPS dan coba lagi.")
            return {}
        }
        // If any registration throws, stop() removes the listener from every provider and an error
        // is reported.
        try {
            providers.forEach { provider ->
                manager.requestLocationUpdates(provider, 1_000L, 0f, listener, Looper.getMainLooper())
            }
        } catch (e: SecurityException) {
            stop()
            done(null, "Izinkan lokasi akurat untuk tombol kunjungan.")
            return {}
        } catch (e: RuntimeException) {
            stop()
            done(null, "Layanan lokasi belum tersedia. Coba lagi.")
            return {}
        }

        // Last-known hanya kandidat sementara; updates aktif di atas tetap mengejar fix fresh.
        providers.forEach { provider ->
            runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
                ?.takeIf { usable(it, newerThanNanos) }
                ?.let { if (better(best, it)) best = it }
        }
        // Timers are posted only after registration succeeds, so the early error paths leave no
        // callbacks pending.
        handler.postDelayed(settle, SETTLE_MS)
        handler.postDelayed(timeout, TIMEOUT_MS)
        // Cancelling stops listening and timers without calling done.
        return { stop() }
    }
}
