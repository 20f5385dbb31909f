/*
 * Adapts TextWatcher to a single callback that receives the whole current text on each change,
 * ignoring the before and after hooks.
 */
package id.fenrorel.app

import android.text.Editable
import android.text.TextWatcher

class TextChangeWatcher(private val change: (String) -> Unit) : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null sequence is reported as an empty string, so the callback never receives
                // null.
                change(s?.toString().orEmpty())
            }

            override fun afterTextChanged(s: Editable?) = Unit
        }
