/*
 * Reads an input field's text as a trimmed String.
 */
package id.fenrorel.app

import android.widget.EditText

object KycRawText : (EditText) -> CharSequence {
  override fun invoke(it: EditText): CharSequence = it.text.toString().trim()
}
