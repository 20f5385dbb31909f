/*
 * Renders one lookup reply into the add-member results list, replacing earlier rows with either a
 * tappable person row for each item or a single muted message.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class AddMemberResult(
    private val n: Int,
    private val serial: Ref.IntRef,
    private val dialog: AlertDialog,
    private val results: LinearLayout,
    private val s: IChatScreens,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // Stale replies are dropped here: either a later keystroke has moved serial past n, or the
        // dialog has closed.
        if (n != serial.element || !dialog.isShowing) return
        results.removeAllViews()
        val items = if (r.success) {
            runCatching { IChatContract.list(r.json, "items") }.getOrNull()
        } else {
            null
        }
        // A failed request and an unreadable items list both end here, showing the error or a
        // fallback text.
        if (items == null) {
            s.ui.add(results, s.text(r.error ?: "Hasil belum dapat dibaca.", 16f, s.muted))
        } else {
            items.forEach { item ->
                s.personRow(results, item, AddMemberPick(item, s, dialog))
            }
        }
    }
}
