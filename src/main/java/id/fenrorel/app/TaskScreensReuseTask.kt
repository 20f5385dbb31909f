/*
 * Starts task creation prefilled from an earlier similar task's JSON.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class TaskScreensReuseTask(
    private val screens: TaskScreens,
    private val item: JSONObject
) : () -> Unit {
    override fun invoke() = screens.create(item)
}
