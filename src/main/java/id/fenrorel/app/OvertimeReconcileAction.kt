/*
 * Clears an uncertain overtime submission after the user confirms it was not recorded, so the form
 * can be reviewed and sent again.
 */
package id.fenrorel.app

import android.content.SharedPreferences
import android.widget.TextView

internal class OvertimeReconcileAction(
    private val prefs: SharedPreferences,
    private val pendingKey: String,
    private val photos: OvertimePhotos,
    private val status: TextView,
) : () -> Unit {
    override fun invoke() {
        // apply() writes asynchronously; removing the marker lets OvertimeFormRules.canSubmit see
        // no pending submission.
        prefs.edit().remove(pendingKey).apply()
        // Unfreezes the attachments that OvertimeSendAction froze when sending began.
        photos.frozen = false
        status.text = "Status telah diperiksa. Tinjau kembali sebelum mengirim."
    }

}
