/*
 * Reopens the created task's day whatever the template outcome. If saving the template failed, it
 * then tells the user the task exists and should not be sent again.
 */
package id.fenrorel.app

import org.json.JSONObject
import java.time.LocalDate

internal class TaskScreensTemplateSaved(
    private val screens: TaskScreens,
    private val payload: JSONObject
) : (ApiReply) -> Unit {
    override fun invoke(result: ApiReply) {
        screens.open(true, LocalDate.parse(payload.getString("task_date")))
        if (!result.success) screens.ui.message(
            "Tugas sudah dibuat",
            result.error ?: "Templat belum tersimpan. Jangan kirim ulang tugas."
        )
    }
}
