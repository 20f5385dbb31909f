/*
 * Empties the given end field when invoked; the class is private to this file.
 */
package id.fenrorel.app

import android.widget.EditText

private class ClearEndField(
    private val end: EditText,
) : () -> Unit {
    override fun invoke() {
        end.setText("")
    }
}
