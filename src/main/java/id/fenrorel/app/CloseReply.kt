/*
 * Ignores the reply body and reopens the list on the task's date, keeping the screen's team flag.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class CloseReply(
    private val screens: TaskScreens,
    private val task: WorkTask,
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        screens.open(screens.team, task.date)
    }
}
