package id.fenrorel.app

import android.location.Location
import android.os.SystemClock
import kotlin.jvm.internal.Ref

/** The live attendance camera's location state: what it shows, and whether it may capture. */
internal object LiveAttendanceLocation {
    /** A fix older than this is not where the phone is now. */
    private const val FIX_MAX_AGE_NANOS = 30_000_000_000L

    private fun fresh(fix: Location) = SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos in 0..FIX_MAX_AGE_NANOS

    fun display(stopped: Ref.BooleanRef, latest: Ref.ObjectRef<Location?>, policy: AttendancePolicy, host: MainActivity, rules: LocationRules) {
        if (stopped.element) return
        val fix = latest.element
        host.camera?.updateLocation(when {
            !policy.isCurrent(host.serverNow(), SystemClock.elapsedRealtime()) -> LocationFeedback("Aturan perlu diperbarui", "Ketuk Perbarui lokasi & aturan", false)
            fix == null && host.locationProvidersOff() -> LocationFeedback("Lokasi perangkat mati", "Aktifkan lokasi untuk absen", false)
            fix == null -> LocationFeedback("Mencari lokasi…", "Menunggu GPS perangkat", false)
            else -> LocationFeedback.from(rules, fix.latitude, fix.longitude, fix.accuracy.toDouble(), fresh(fix))
        })
    }

    /** Capture needs a usable session, a current policy and face rules, and a fresh fix the rules accept. */
    fun canCapture(latest: Ref.ObjectRef<Location?>, host: MainActivity, facePolicy: FaceCapturePolicy, policy: AttendancePolicy, rules: LocationRules): Boolean {
        val fix = latest.element ?: return false
        val now = SystemClock.elapsedRealtime()
        return host.interactionReady() && host.canSelf("attendance_check") && policy.isCurrent(host.serverNow(), now) &&
            facePolicy.fresh(now) && fresh(fix) && rules.rejection(fix.latitude, fix.longitude, fix.accuracy.toDouble()) == null
    }
}
