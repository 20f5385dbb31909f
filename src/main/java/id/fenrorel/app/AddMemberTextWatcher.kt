/*
 * Debounces the add-member search field: each edit schedules a search 300 ms later on the screen's
 * handler. Only the most recently scheduled search passes its serial check.
 */
package id.fenrorel.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

internal class AddMemberTextWatcher(
    private val serial: Ref.IntRef,
    private val s: IChatScreens,
    private val dialog: AlertDialog,
    private val results: LinearLayout,
) : TextWatcher {
    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(e: Editable?) {
        // The text is trimmed here, so a query of only spaces arrives blank and the search skips
        // it.
        val q = e.toString().trim()
        // Each keystroke bumps the serial so only the latest delayed search runs.
        val token = ++serial.element
        s.h.postDelayed(
            AddMemberSearch(
                token, serial, q, dialog, s, results,
            ), 300,
        )
    }
}
