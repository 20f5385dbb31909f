/*
 * This is the delayed search step posted by the text watcher. It sends a lookup for the typed
 * query and hands the reply to AddMemberResult with the same token.
 */
package id.fenrorel.app

import android.net.Uri
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class AddMemberSearch(
    private val n: Int,
    private val serial: Ref.IntRef,
    private val q: String,
    private val dialog: AlertDialog,
    private val s: IChatScreens,
    private val results: LinearLayout,
) : Runnable {
    override fun run() {
        // The search is skipped if a newer keystroke followed, the query is blank, or the dialog
        // is gone.
        if (n != serial.element || q.isBlank() || !dialog.isShowing) return
        s.request("/api/v1/chat/lookup?q=${Uri.encode(q)}") { reply ->
            AddMemberResult(n, serial, dialog, results, s)(reply)
        }
    }
}
