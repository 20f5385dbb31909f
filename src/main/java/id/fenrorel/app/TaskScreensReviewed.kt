/*
 * Submits the reviewed task JSON to the tasks endpoint; on success, TaskScreensTemplateSave
 * receives the original payload and the template label.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class TaskScreensReviewed(
    private val screens: TaskScreens,
    private val templateLabel: String,
    private val payload: JSONObject
) : (JSONObject) -> Unit {
    override fun invoke(reviewed: JSONObject) =
        screens.mutate("/api/v1/tasks", reviewed, onOk = TaskScreensTemplateSave(templateLabel, screens, payload))
}
