/*
 * Sends a PATCH that sets the task's status to closed, then hands the reply to CloseReply, which
 * reopens the list.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class CloseAction(
    private val screens: TaskScreens,
    private val task: WorkTask,
) : () -> Unit {
    override fun invoke() {
        screens.mutate(
            "/api/v1/tasks/${task.id}",
            JSONObject().put("status", "closed"),
            "PATCH", CloseReply(screens, task)
        )
    }
}
