/*
 * Runs a foreground service with a silent, ongoing, low-importance notification. onCreate
 * registers the channel and builds two intents: a tap intent that opens MainActivity with a
 * settings action, and a stop action that sends STOP back to this service. It then calls
 * startForeground. A start failure is kept in failure, which makes onStartCommand stop the service
 * and is passed to NotificationRuntime.serviceStopped from onDestroy. onStartCommand also stops on
 * STOP or when NotificationRuntime.serviceStarted() returns false.
 */
package id.fenrorel.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground service that shows a user-visible notification while the
 * application runs in the background.
 */
class RealtimeNotificationService : Service() {
  /**
   * Holds only the exception's class name, not its message.
   */
  private var failure: String? = null

  override fun onCreate() {
    super.onCreate()
    val manager = getSystemService(NotificationManager::class.java)
    val channel = NotificationChannel(
      CHANNEL,
      "CyGap · Koneksi latar belakang",
      NotificationManager.IMPORTANCE_LOW,
    )
    channel.description = "Status layanan penerima pesan dan pembaruan perusahaan"
    channel.setSound(null, null)
    channel.enableVibration(false)
    manager.createNotificationChannel(channel)

    // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity in the task rather than stacking a
    // new one.
    val open = PendingIntent.getActivity(
      this,
      0,
      Intent(this, MainActivity::class.java)
        .setAction("id.fenrorel.app.NOTIFICATION_SETTINGS")
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    val stop = PendingIntent.getService(
      this,
      1,
      Intent(this, RealtimeNotificationService::class.java).setAction(STOP),
      PendingIntent.FLAG_IMMUTABLE,
    )
    val notification = NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_chat_notification)
      .setContentTitle("CyGap · Notifikasi aktif")
      .setContentText("Menerima pesan dan pembaruan perusahaan di latar belakang")
      .setContentIntent(open)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setSilent(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .addAction(0, "Hentikan", stop)
      .build()
    try {
      // From API 34, the typed overload is used with the special-use service type.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
    } catch (error: RuntimeException) {
      failure = "Layanan latar belakang gagal dimulai (${error.javaClass.simpleName})."
      stopSelf()
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == STOP) {
      // The stop action also turns the background setting off, not just this run.
      NotificationRuntime.setBackgroundEnabled(false)
      stopSelf()
    } else if (failure != null || !NotificationRuntime.serviceStarted()) {
      stopSelf()
    }
    // The system does not restart the service after killing it.
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    // Passes the failure along, which is null after a normal stop.
    NotificationRuntime.serviceStopped(failure)
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL = "cygap_live_connection"
    private const val NOTIFICATION_ID = 56_001
    private const val STOP = "id.fenrorel.app.STOP_NOTIFICATION_CONNECTION"
  }
}
