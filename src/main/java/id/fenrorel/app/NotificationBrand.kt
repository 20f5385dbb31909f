package id.fenrorel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/** The app's mark as the large icon of the phone notifications it posts. */
object NotificationBrand {
    fun large(context: Context): Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.cygap_icon)
}
