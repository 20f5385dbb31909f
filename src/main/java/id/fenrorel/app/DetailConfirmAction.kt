/*
 * Posts the task's employee id to its confirm endpoint, and DetailConfirmReply reopens the list.
 * The employee must be a non-null Long, or the cast throws before any request is sent.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class DetailConfirmAction(
    private val screens: TaskScreens,
    private val task: WorkTask,
) : () -> Unit {
    override fun invoke() {
        screens.mutate(
            "/api/v1/tasks/${task.id}/confirm",
            JSONObject().put("employee_id", task.employee as Long),
            onOk = DetailConfirmReply(screens, task)
        )
    }
}
