/*
 * Swaps the initials placeholder for a loaded photo once a bitmap arrives; a null bitmap changes
 * nothing, so the initials stay visible.
 */
package id.fenrorel.app

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.TextView

internal class AvatarImageCallback(private val photo: ImageView, private val initials: TextView) : (Bitmap?) -> Unit {
            override fun invoke(bitmap: Bitmap?) {
                if (bitmap != null) {
                    photo.setImageBitmap(bitmap)
                    // INVISIBLE rather than GONE keeps the initials' space in the layout.
                    initials.visibility = View.INVISIBLE
                }
            }
        }
