/*
 * Packs the three gates of AttendanceDestinationAction into a reusable predicate. Because &&
 * short-circuits, server time and policy freshness are read only once the first two checks pass.
 */
package id.fenrorel.app

import android.os.SystemClock

/** Rechecks interaction readiness, permission and policy freshness. */
internal class AttendanceDestinationReady(
    private val host: MainActivity,
    private val policy: AttendancePolicy,
) : () -> Boolean {
    override fun invoke(): Boolean =
        host.interactionReady() &&
            host.canSelf("attendance_check") &&
            policy.isCurrent(host.serverNow(), SystemClock.elapsedRealtime())
}
