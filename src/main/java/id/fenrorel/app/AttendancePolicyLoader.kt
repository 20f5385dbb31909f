package id.fenrorel.app

/** The last step of loading a day's policy: the workplace picked for that date narrows the check-in places. */
internal object AttendancePolicyLoader {
    fun go(activity: MainActivity, detail: ScheduleDetail, after: (AttendancePolicy) -> Unit, policy: AttendancePolicy) {
        activity.serviceRequest(AssignmentContract.readPath(detail.policy.date.toString())) { reply ->
            // Without a readable assignment the policy's own places stay.
            after(if (reply.success) runCatching { policy.assigned(reply.json) }.getOrDefault(policy) else policy)
        }
    }
}
