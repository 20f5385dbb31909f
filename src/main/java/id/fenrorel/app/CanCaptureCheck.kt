/*
 * Binds latest, both policies and the rules into a no-argument predicate.
 * LiveAttendanceLocation.canCapture runs afresh on each call, so it sees whatever fix latest holds
 * at that moment.
 */
package id.fenrorel.app

import android.location.Location
import kotlin.jvm.internal.Ref

internal class CanCaptureCheck(
    private val latest: Ref.ObjectRef<Location?>,
    private val host: MainActivity,
    private val facePolicy: FaceCapturePolicy,
    private val policy: AttendancePolicy,
    private val rules: LocationRules,
) : () -> Boolean {
    override fun invoke(): Boolean =
        LiveAttendanceLocation.canCapture(latest, host, facePolicy, policy, rules)
}
