/*
 * Captures a schedule item, its target and an optional date. When invoked, it hands all three
 * unchanged to host.openNotificationSchedule.
 */
package id.fenrorel.app

import java.time.LocalDate
import org.json.JSONObject

/**
 * The item is kept by reference, so any edits made to it before invocation reach the schedule.
 */
internal class ScheduleNotificationAction(
    private val host: MainActivity,
    private val item: JSONObject,
    private val target: ScheduleNotificationTarget,
    private val date: LocalDate?,
) : () -> Unit {
    override fun invoke() {
        host.openNotificationSchedule(item, target, date)
    }
}
