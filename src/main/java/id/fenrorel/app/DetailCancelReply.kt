/*
 * Ignores the reply and reopens the list on the task's date, passing true where other replies pass
 * the team flag.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class DetailCancelReply(
    private val screens: TaskScreens,
    private val task: WorkTask,
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        screens.open(true, task.date)
    }
}
