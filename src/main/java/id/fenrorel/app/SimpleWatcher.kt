/*
 * Adapts TextWatcher to one callback that gets the full current text after each change.
 */
package id.fenrorel.app

import android.text.Editable
import android.text.TextWatcher

class SimpleWatcher(
    private val change: (String) -> Unit
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null sequence is passed on as an empty string.
        change(s?.toString().orEmpty())
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
