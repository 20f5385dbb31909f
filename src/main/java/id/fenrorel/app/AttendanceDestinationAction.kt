/*
 * Gates the attendance destination sheet. It runs only when the activity is ready, the user holds
 * attendance_check and the policy is still current; otherwise it calls dismissed and shows an
 * Indonesian prompt to refresh.
 */
package id.fenrorel.app

import android.os.SystemClock

internal class AttendanceDestinationAction(
    private val host: MainActivity,
    private val policy: AttendancePolicy,
    private val action: String,
) : (() -> Unit) -> Unit {
    override fun invoke(dismissed: () -> Unit) {
        if (!host.interactionReady() || !host.canSelf("attendance_check") ||
            !policy.isCurrent(host.serverNow(), SystemClock.elapsedRealtime())
        ) {
            dismissed()
            host.ui.message(
                "Aturan perlu diperbarui",
                "Ketuk Perbarui lokasi & aturan sebelum membuka tujuan.",
            )
            return
        }
        // The sheet receives the same three checks as AttendanceDestinationReady, along with
        // dismissed to close itself.
        AttendanceDestinationSheet.show(
            host,
            host.ui,
            policy,
            action,
            AttendanceDestinationReady(host, policy),
            dismissed,
        )
    }
}
