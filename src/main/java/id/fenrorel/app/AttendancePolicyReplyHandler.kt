/*
 * Feeds a policy reply back into AttendancePolicyLoader.go, attaching the parsed work zone on
 * success or setting workZone to null on failure.
 */
package id.fenrorel.app

internal class AttendancePolicyReplyHandler(
    private val policy: AttendancePolicy, private val activity: MainActivity,
    private val detail: ScheduleDetail, private val after: (AttendancePolicy) -> Unit
) : (ApiReply) -> Unit {
    override fun invoke(z: ApiReply) {
        AttendancePolicyLoader.go(activity,detail,after,policy.copy(workZone=if(z.success)WorkZone.parse(z.json.optJSONObject("policy"))else null))
}
}
