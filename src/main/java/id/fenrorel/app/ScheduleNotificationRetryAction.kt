/*
 * Retry action that reopens the notification schedule with the captured item, target and date,
 * making exactly the same call as ScheduleNotificationAction.
 */
package id.fenrorel.app

import java.time.LocalDate
import org.json.JSONObject

internal class ScheduleNotificationRetryAction(
    private val host: MainActivity,
    private val item: JSONObject,
    private val target: ScheduleNotificationTarget,
    private val date: LocalDate?,
) : () -> Unit {
    /**
     * A null date is passed through as is; no fallback date is chosen here.
     */
    override fun invoke() {
        host.openNotificationSchedule(item, target, date)
    }
}
