/*
 * Runs a conflict preview on the task payload, then passes the reviewed result to
 * TaskScreensReviewed for submission.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class TaskScreensPreview(
    private val screens: TaskScreens,
    private val payload: JSONObject,
    private val templateLabel: String
) : () -> Unit {
    override fun invoke() {
        screens.previewConflicts(payload, TaskScreensReviewed(screens, templateLabel, payload))
    }
}
