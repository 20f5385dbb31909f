/*
 * Handles a photo result. A non-null photo goes to collectionFotoSiap, as in
 * KspScreensCollectionPhotoReady, and otherwise a non-null error is shown.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class KspScreensCollectionPhotoResult(private val fotoB64: Ref.ObjectRef<String?>, private val fst: TextView, private val screens: KspScreens) : (String?, String?) -> Unit {
    override fun invoke(x: String?, err: String?) {
        // The photo wins when both values are set, and nothing happens when both are null.
        when {
                x != null -> collectionFotoSiap(fotoB64, fst, x)
                err != null -> screens.error(err)
            }
    }
}
