// Temporary, for this branch alone: the two members of left-out files that the task location path
// calls. PhoneNotifications.kt (notifications branch) and IspGps.kt (ISP branch) replace this file;
// delete it when they leave build/left-out.txt.
package id.fenrorel.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PhoneNotifications {
    fun permissionGranted(context: Context): Boolean = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
}

object IspGps {
    fun isMock(location: Location): Boolean = location.isMock
}
