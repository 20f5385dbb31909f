/*
 * Creates the company-events and KSP-transaction notification channels, then posts, tests, cancels
 * and reports on notifications in them. Posting first checks audience visibility, a parsed event
 * id, the notification permission and that the target channel is enabled. It then attaches a tap
 * intent to MainActivity carrying company, user and id. Each event notification uses the tag
 * events:company:user:id with id 1, and cancel and clear rely on that tag to find it again.
 * channel must run before enabled, post or test can succeed, because a channel that was never
 * created counts as disabled.
 */
package id.fenrorel.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject

object PhoneNotifications {
    const val EVENTS = "cygap_company_events"

    /**
     * Calling this again for an existing channel id does not override sound or importance choices
     * the user has already made in system settings.
     */
    fun channel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(EVENTS, "CyGap · Jadwal, SP dan informasi", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Pembaruan perusahaan dan pengumuman"
                enableVibration(true)
                defaultSound(this)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
        manager.createNotificationChannel(
            NotificationChannel(KspNotif.CHANNEL, KspNotif.CHANNEL_NAMA, NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Setoran, penarikan, pencairan, angsuran, jatuh tempo dan keputusan pinjaman koperasi"
                enableVibration(true)
                defaultSound(this)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
    }

    fun defaultSound(channel: NotificationChannel) {
        channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
        )
    }

    /**
     * Below API 33 POST_NOTIFICATIONS is not a runtime permission, so only the app-wide
     * notification switch is checked there.
     */
    fun permissionGranted(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)

    /**
     * A channel that was never created gives null, which is treated as IMPORTANCE_NONE and so
     * reads as disabled.
     */
    fun enabled(context: Context, channel: String): Boolean =
        permissionGranted(context) &&
            (context.getSystemService(NotificationManager::class.java).getNotificationChannel(channel)?.importance
                ?: NotificationManager.IMPORTANCE_NONE) > NotificationManager.IMPORTANCE_NONE

    /**
     * Builds a multi-line, user-facing status text covering the permission, the three channels,
     * ringer mode, notification volume, Do Not Disturb and the realtime connection.
     */
    fun diagnostics(context: Context): String {
        val manager = context.getSystemService(NotificationManager::class.java)
        val audio = context.getSystemService(AudioManager::class.java)
        fun state(id: String): String {
            val c = manager.getNotificationChannel(id) ?: return "kategori belum tersedia"
            if (c.importance == NotificationManager.IMPORTANCE_NONE) return "diblokir"
            val priority = if (c.importance >= NotificationManager.IMPORTANCE_HIGH) "prioritas pop-up aktif" else "prioritas rendah; aktifkan pop-up"
            val sound = if (c.sound == null) " • tanpa bunyi" else " • bunyi aktif"
            return priority + sound
        }
        val permission = if (permissionGranted(context)) "diizinkan" else "diblokir"
        val ringer = when (audio.ringerMode) {
            AudioManager.RINGER_MODE_VIBRATE -> "getar"
            AudioManager.RINGER_MODE_NORMAL -> "normal"
            else -> "senyap"
        }
        val volume = audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        // Any filter other than INTERRUPTION_FILTER_ALL, including priority-only or alarms-only,
        // is reported as Do Not Disturb being on.
        val doNotDisturb = if (manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL) "nonaktif" else "aktif / dibatasi"
        // A live but disconnected runtime shows its transport error text. A missing runtime, or a
        // missing error, shows the not-connected label.
        val relay = NotificationRuntime.live?.let { if (it.connected) "tersambung" else it.transportError ?: "belum tersambung" } ?: "belum tersambung"
        val error = NotificationRuntime.serviceError?.let { "\n$it" }.orEmpty()
        return "Izin notifikasi: $permission\niChat: ${state(IChatRealtime.CHANNEL)}\nInformasi: ${state(EVENTS)}\nTransaksi KSP: ${state(KspNotif.CHANNEL)}\nMode suara: $ringer • volume notifikasi $volume\nJangan Ganggu: $doNotDisturb\nWSS: $relay$error\n\nAndroid mengatur pop-up dan bunyi. Setelah force-stop atau HP dimulai ulang, buka CyGap kembali. Jika pesan tertunda saat layar mati, periksa pembatasan baterai CyGap."
    }

    fun test(context: Context, channel: String, company: Long, user: Long): Boolean {
        // Only the events and iChat channels can be tested. The KSP channel or a disabled channel
        // returns false without posting.
        if (channel !in setOf(EVENTS, IChatRealtime.CHANNEL) || !enabled(context, channel)) return false
        val value = Intent(context, MainActivity::class.java)
            .setAction("id.fenrorel.app.NOTIFICATION_OPEN")
            .setData(Uri.parse("cygap-internal://notification-test/$channel/$company/$user"))
            .putExtra("event_company", company).putExtra("event_user", user).putExtra("event_id", Long.MAX_VALUE)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // PendingIntent matching compares the data URI, so these test intents stay distinct from
        // event intents even though both use request code 0.
        val pendingIntent = PendingIntent.getActivity(context, 0, value, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_chat_notification).setLargeIcon(NotificationBrand.large(context))
            .setContentTitle(if (channel == IChatRealtime.CHANNEL) "Tes iChat" else "Tes informasi CyGap")
            .setContentText("Tes bunyi dan pop-up Android. Bukan pesan dari server.")
            .setPriority(NotificationCompat.PRIORITY_HIGH).setContentIntent(pendingIntent).setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build()
        return try {
            // A fixed tag per channel with id 56002 makes each new test replace the previous one
            // instead of stacking. A SecurityException yields false.
            NotificationManagerCompat.from(context).notify("notification-test:$channel", 56002, notification); true
        } catch (_: SecurityException) { false }
    }

    fun post(context: Context, company: Long, user: Long, item: JSONObject, employee: Long = 0): Boolean {
        // Returns false without posting when the item is not visible to this company, user and
        // employee, has no parseable id, or targets a disabled channel.
        if (!NotificationAudience.visible(item, company, user, employee)) return false
        val id = NotificationContract.id(item.opt("id")) ?: return false
        val jenisKsp = KspNotif.jenis(item.optString("kind"))
        // A kind that KspNotif.jenis recognizes goes to the KSP channel. Any kind it maps to null,
        // including a missing one read as an empty string, goes to the events channel.
        val channel = if (jenisKsp != null) KspNotif.CHANNEL else EVENTS
        if (!enabled(context, channel)) return false
        val value = Intent(context, MainActivity::class.java)
            .setAction("id.fenrorel.app.NOTIFICATION_OPEN")
            .setData(Uri.parse("cygap-internal://notification/$company/$user/$id"))
            .putExtra("event_company", company)
            .putExtra("event_user", user)
            .putExtra("event_id", id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(context, 0, value, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // A body that is not a string, such as a number, becomes empty rather than being
        // converted. The text is capped at 1,000 characters.
        val body = (item.opt("body") as? String).orEmpty().take(1_000)
        // The title is the item's string title cut to 120 characters. Without one it falls back to
        // the KSP kind label, then to the generic company-information label.
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_chat_notification).setLargeIcon(NotificationBrand.large(context))
            .setContentTitle((item.opt("title") as? String)?.take(120) ?: jenisKsp?.let { KspNotif.JENIS.getValue(it) } ?: "Informasi perusahaan")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setAutoCancel(true)
            .setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
        // When published_at parses, the notification shows that time instead of the time it was
        // posted.
        IChatContract.instant(item, "published_at")?.let { notification.setWhen(it.toEpochMilli()).setShowWhen(true) }
        return try {
            // Because the tag includes the event id, posting the same event again replaces its
            // notification instead of adding a second one.
            NotificationManagerCompat.from(context).notify("events:$company:$user:$id", 1, notification.build()); true
        } catch (_: SecurityException) { false }
    }

    fun cancel(context: Context, company: Long, user: Long, id: Long) {
        NotificationManagerCompat.from(context).cancel("events:$company:$user:$id", 1)
    }

    /**
     * Cancels every active event notification for one company and user by tag prefix, leaving test
     * notifications and those of other users in place. The trailing colon keeps company 1, user 2
     * from also matching user 23.
     */
    fun clear(context: Context, company: Long, user: Long) {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.activeNotifications
            .filter { it.tag?.startsWith("events:$company:$user:") == true }
            .forEach { manager.cancel(it.tag, it.id) }
    }
}
