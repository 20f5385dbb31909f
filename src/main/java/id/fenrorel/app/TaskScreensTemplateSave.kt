/*
 * Runs after a task is created. With a blank template label it reopens the task's day; otherwise
 * it saves a template, and TaskScreensTemplateSaved reopens the day.
 */
package id.fenrorel.app

import org.json.JSONObject
import java.time.LocalDate

internal class TaskScreensTemplateSave(
    private val templateLabel: String,
    private val screens: TaskScreens,
    private val payload: JSONObject
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) = if (templateLabel.isBlank()) screens.open(
        true,
        LocalDate.parse(payload.getString("task_date"))
    ) else {
        // Copying through a string means the removals leave the payload itself untouched, so
        // task_date can still be read from it later.
        val reusable = JSONObject(payload.toString()).apply {
            remove("task_date")
            remove("repeat_until")
            remove("repeat")
        }
        screens.request(
            "/api/v1/tasks/templates",
            JSONObject().put("name", templateLabel).put("payload", reusable),
            onReply = TaskScreensTemplateSaved(screens, payload),
        )
    }
}
