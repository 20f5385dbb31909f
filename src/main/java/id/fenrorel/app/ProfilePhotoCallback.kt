/*
 * Caches a successfully loaded bitmap as host.ownPhoto, then passes the result to done, null
 * included.
 */
package id.fenrorel.app

import android.graphics.Bitmap

internal class ProfilePhotoCallback(
    private val host: MainActivity,
    private val done: (Bitmap?) -> Unit,
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        if (bitmap != null) host.ownPhoto = bitmap
        done(bitmap)
    }
}
