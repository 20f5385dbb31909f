/*
 * Receives platform location updates, keeps the newest fix in the latest holder and redraws
 * through LiveAttendanceLocation.display. The caller can silence new fixes by setting the stopped
 * flag it passed in.
 */
package id.fenrorel.app

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import kotlin.jvm.internal.Ref

internal class AttendanceLocationListener(
    private val stopped: Ref.BooleanRef,
    private val latest: Ref.ObjectRef<Location?>,
    private val policy: AttendancePolicy,
    private val host: MainActivity,
    private val rules: LocationRules,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Once stopped is set, a late fix neither overwrites latest nor triggers a redraw.
        if (!stopped.element) {
            latest.element = location
            LiveAttendanceLocation.display(stopped, latest, policy, host, rules)
        }
    }

    @Deprecated("Deprecated")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    /**
     * Enabling a provider only redraws; latest keeps whatever fix it already held.
     */
    override fun onProviderEnabled(provider: String) {
        LiveAttendanceLocation.display(stopped, latest, policy, host, rules)
    }

    override fun onProviderDisabled(provider: String) {
        // Clearing latest on provider loss makes display work with no fix instead of a stale one.
        latest.element = null
        LiveAttendanceLocation.display(stopped, latest, policy, host, rules)
    }
}
