/*
 * Callback that hands a ready photo string to collectionFotoSiap, together with fotoB64 and fst.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class KspScreensCollectionPhotoReady(private val fotoB64: Ref.ObjectRef<String?>, private val fst: TextView) : (String) -> Unit {
    override fun invoke(it: String) {
        collectionFotoSiap(fotoB64, fst, it)
    }
}
