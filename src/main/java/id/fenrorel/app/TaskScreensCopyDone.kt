/*
 * Ignores the server reply after a copy and reopens the task screens on the target day.
 */
package id.fenrorel.app

import org.json.JSONObject
import java.time.LocalDate

internal class TaskScreensCopyDone(
    private val screens: TaskScreens,
    private val end: LocalDate
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) = screens.open(true, end)
}
