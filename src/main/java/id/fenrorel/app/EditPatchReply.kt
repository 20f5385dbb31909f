/*
 * Reopens the list on the date typed into the day field, keeping the team flag.
 */
package id.fenrorel.app

import android.widget.EditText
import java.time.LocalDate
import org.json.JSONObject

internal class EditPatchReply(
    private val screens: TaskScreens,
    private val day: EditText,
) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        // The field is read when the reply arrives and must hold an ISO yyyy-MM-dd date, or
        // LocalDate.parse throws.
        screens.open(screens.team, LocalDate.parse(day.text.toString()))
    }
}
