/*
 * Settles an overtime submission when the server replies. It always clears the in-flight flag. On
 * success it removes the pending marker and local photos, goes to Beranda, and shows any warning
 * parsed from the reply. On failure, OvertimeFormRules.uncertain(status) decides the next state. A
 * definite rejection unlocks the form. An uncertain result keeps the marker and the frozen
 * attachments, so only the reconcile prompt can release them.
 */
package id.fenrorel.app

import android.content.SharedPreferences
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class OvertimeSubmitReplyCallback(
    private val sending: Ref.BooleanRef,
    private val prefs: SharedPreferences,
    private val pendingKey: String,
    private val photos: OvertimePhotos,
    private val screens: WorkforceScreens,
    private val count: Int,
    private val status: TextView,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // Cleared first on every reply; OvertimeReconcileCheck refuses to run while this flag is
        // true.
        sending.element = false
        if (r.success) {
            prefs.edit().remove(pendingKey).apply()
            photos.discardLocal()
            // A null warning selects the plain title and adds no warning text.
            val warning = OvertimeWarning.from(r.json)
            screens.activity.navigate("Beranda")
            screens.ui.message(
                if (warning != null) "Pengajuan diterima dengan peringatan" else "Pengajuan diterima",
                "Pengajuan dengan $count lampiran (${photos.summary}) diterima server." +
                    warning?.let { "\n\nPeringatan: $it" }.orEmpty(),
            )
        } else {
            // When uncertain is true the pendingKey marker stays stored, so canSubmit keeps
            // blocking resends until an admin-confirmed reconcile.
            val uncertain = OvertimeFormRules.uncertain(r.status)
            if (!uncertain) {
                // A definite rejection clears the pending marker and unlocks the attachments.
                prefs.edit().remove(pendingKey).apply()
                photos.frozen = false
            }
            // The status line is built once and reused as the dialog text, so the screen and the
            // message always match.
            status.text = (r.error ?: "Pengajuan belum dikonfirmasi.") +
                if (uncertain) " Hasil belum pasti. Periksa status dengan admin sebelum mencoba lagi; isian tetap dipertahankan." else " Isian tetap dipertahankan."
            screens.ui.message("Pengajuan belum dikonfirmasi", status.text.toString())
        }
    }

}
