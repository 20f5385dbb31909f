/*
 * Posts the source and target days as ISO dates to the copy-day endpoint; on success,
 * TaskScreensCopyDone reopens the target day.
 */
package id.fenrorel.app

import org.json.JSONObject
import java.time.LocalDate

internal class TaskScreensCopyConfirm(
    private val screens: TaskScreens,
    private val start: LocalDate,
    private val end: LocalDate
) : () -> Unit {
    override fun invoke() {
        val obj = JSONObject().put("from", start.toString())
            .put("to", end.toString())
        screens.mutate(
            "/api/v1/tasks/copy-day",
            obj,
            onOk = TaskScreensCopyDone(screens, end))
    }
}
