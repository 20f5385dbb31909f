package id.fenrorel.app

import java.util.Locale
import kotlin.math.roundToInt

/** Titik GPS sah: lintang, bujur dan akurasi (meter) dalam rentang; selain itu dilempar. */
class KspTitik(val lat: Double, val lng: Double, val akurasiM: Double) {
    init {
        // NaN and infinity fall outside these ranges, so they are refused as well.
        require(lat in -90.0..90.0 && lng in -180.0..180.0 && akurasiM in 0.0..Double.MAX_VALUE) { "Lokasi tidak sah." }
    }

    fun teks(): String = String.format(Locale.ROOT, "%.6f, %.6f (±%d m)", lat, lng, akurasiM.roundToInt())
}
