/*
 * Shows the task parsed from the reply in the detail view. If parsing fails, it reopens the list
 * on the old task's date, focused on its id.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class DetailReplyHandler(
    private val screens: TaskScreens,
    private val task: WorkTask,
) : (JSONObject) -> Unit {
    override fun invoke(reply: JSONObject) {
        val next = runCatching { WorkTask.parse(reply.getJSONObject("task")) }.getOrNull()
        if (next != null) screens.detail(next, false) else screens.open(false, task.date, task.id)
    }
}
