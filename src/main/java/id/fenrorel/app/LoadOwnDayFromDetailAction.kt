/*
 * Calls loadOwnDay with the detail's policy date, which is read and turned into a string only when
 * invoked.
 */
package id.fenrorel.app

internal class LoadOwnDayFromDetailAction(
    private val activity: MainActivity,
    private val detail: ScheduleDetail
) :
    () -> Unit {
    override fun invoke() {
        activity.loadOwnDay(detail.policy.date.toString())
    }
}
