/*
 * Stores the captured photo's Base64 text and reports its approximate size.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class CheckinFotoSiap(
    private val fotoB64: Ref.ObjectRef<String>, private val fst: TextView,
) : (String) -> Unit {
    override fun invoke(it: String) {
        fotoB64.element = it
        // Base64 carries 3 bytes per 4 characters, so 4096 characters show 3 KB; integer division
        // floors small photos to 0 KB.
        fst.text = "Foto siap (${it.length * 3 / 4 / 1024} KB)."
    }
}
