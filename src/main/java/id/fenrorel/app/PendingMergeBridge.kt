// Temporary: the member of a left-out file that the task location path calls. PhoneNotifications.kt
// (notifications branch) replaces this file; delete it when it leaves build/left-out.txt.
package id.fenrorel.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PhoneNotifications {
    fun permissionGranted(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}
