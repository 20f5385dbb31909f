/*
 * Sends the prepared payload as a PATCH to the task. The reply reopens the list on the date in the
 * day field.
 */
package id.fenrorel.app

import android.widget.EditText
import org.json.JSONObject

internal class EditPatchAction(
    private val screens: TaskScreens,
    private val task: WorkTask,
    private val payload: JSONObject,
    private val day: EditText,
) : () -> Unit {
    override fun invoke() {
        screens.mutate("/api/v1/tasks/${task.id}", payload, "PATCH", EditPatchReply(screens, day))
    }
}
