/*
 * Calls LiveAttendanceLocation.display every two seconds on the activity handler, even when no new
 * fix arrives, until stopped is set.
 */
package id.fenrorel.app

import android.location.Location
import kotlin.jvm.internal.Ref

internal class AttendanceLocationTicker(
    private val stopped: Ref.BooleanRef,
    private val host: MainActivity,
    private val latest: Ref.ObjectRef<Location?>,
    private val policy: AttendancePolicy,
    private val rules: LocationRules,
) : Runnable {
    override fun run() {
        if (!stopped.element) {
            LiveAttendanceLocation.display(stopped, latest, policy, host, rules)
            // Reposting this same instance forms the loop; once stopped is true, nothing is posted
            // and the chain ends.
            host.handler.postDelayed(this, 2_000)
        }
    }
}
