/*
 * Maps text to its first character, uppercased with the root locale; empty text yields an empty
 * result.
 */
package id.fenrorel.app

import java.util.Locale

internal object ProfileInitialLetter : (String) -> CharSequence {
    /**
     * For example, "budi" becomes "B"; Locale.ROOT avoids locale-specific case rules such as
     * dotted i.
     */
    override fun invoke(text: String): CharSequence =
        text.take(1).uppercase(Locale.ROOT)
}
