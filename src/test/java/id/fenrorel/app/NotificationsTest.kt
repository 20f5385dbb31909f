/*
 * Drives the app's notification features end to end under Robolectric against the test server,
 * after each test has signed in and waited for the live socket. The tests read the UI through the
 * shared screen and activity helpers from AppTest. They check server-side effects through
 * server.notifications and server.attendance. Robolectric shadows show which service the app
 * started and which system notifications were posted. The bell is found through content
 * descriptions, not visible text.
 */
package id.fenrorel.app

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import id.fenrorel.stubs.attendance
import id.fenrorel.stubs.notifications
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Company notifications: the bell and the list, settings with the background connection, and a schedule-change notice. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Every test starts on the home tab with the notification socket connected, because the unread
     * counts and pushed events below depend on that connection being up first.
     */
    @Before
    fun signIn() {
        open()
        screen.allowPermissions()
        logIn("budi", "rahasia123")
        screen.waitFor("the live socket") { activity.current == "Beranda" && NotificationRuntime.live?.connected == true }
    }

    /**
     * Collects every view in the window whose content description contains the text, ignoring
     * case; an empty list means nothing matches yet, which the waits treat as not shown.
     */
    private fun described(text: String) = ArrayList<View>().also { activity.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }

    @Test
    fun bellListOpenAndMarkAllRead() {
        screen.waitFor("the count on the bell") { described("2 notifikasi belum dibaca").isNotEmpty() }
        // Leaving the home tab and coming back checks that the unread count is still drawn on the
        // bell after the tab is rebuilt.
        screen.tap("Layanan"); screen.tap("Beranda")
        assertTrue(described("2 notifikasi belum dibaca").isNotEmpty())
        // More than one view can carry this description; only the one with a click listener opens
        // the dropdown.
        described("Notifikasi").first(View::hasOnClickListeners).performClick()
        screen.waitFor("the dropdown") { screen.shows("Slip gaji terbit") && screen.shows("Jadwal Anda berubah") }
        screen.tap("Lihat semua")
        screen.waitFor("the list") { activity.current == "Notifikasi" && screen.shows("Tandai semua dibaca") }
        screen.tap("Slip gaji terbit")
        // Opening one notification marks it read, so the unread count falls from two to one before
        // mark-all is tried.
        screen.waitFor("its target") { activity.current == "Slip gaji" && activity.notificationUnread == 1 }
        activity.back()
        screen.waitFor("the list again") { screen.shows("Tandai semua dibaca") }
        screen.tap("Tandai semua dibaca")
        // After mark-all, the per-item mark-read action must be gone as well, and the server must
        // hold every item as read.
        screen.waitFor("everything read") { activity.notificationUnread == 0 && !screen.shows("Tandai dibaca") }
        assertTrue(server.notifications.items.all { it.read })
    }

    @Test
    fun theServiceKeepsTheConnectionThatPostsAPushedEvent() {
        // The app must already have started the background service during sign-in; the test builds
        // that same intent into a service and runs its start command by hand, because Robolectric
        // does not run started services by itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(RealtimeNotificationService::class.java.name, started.component?.className)
        Robolectric.buildService(RealtimeNotificationService::class.java, started).create().startCommand(0, 1)
        assertTrue(NotificationRuntime.serviceRunning)
        screen.tap("Layanan")
        screen.tap("Notifikasi")
        screen.waitFor("the list") { screen.shows(NotificationSettingsWeb.TITLE) }
        screen.tap(NotificationSettingsWeb.TITLE)
        screen.waitFor("the settings") { screen.shows("WSS: tersambung") && screen.shows("Koneksi latar belakang") }
        // The web page's ticket rules are blanked in NotificationSettingsWeb, so no landing URL passes them.
        screen.tap("Pengaturan lengkap")
        screen.waitFor("the ticket's answer") { screen.shows("Jawaban server untuk membuka pengaturan belum sesuai") }
        // Destroying the activity leaves only the service holding the socket, so a phone
        // notification after this shows that the background connection delivers pushed events.
        controller.pause().stop().destroy()
        server.notifications.publish(7, 42, "Rapat pagi", "Rapat dipindah ke pukul 09.00.")
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Polls the shadow notification manager until one posted notification has the published
        // title in its title extra.
        screen.waitFor("the phone notification") { manager.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Rapat pagi" } }
    }

    @Test
    fun aScheduleChangeNoticeShowsTheAudit() {
        screen.tap("Layanan")
        screen.tap("Notifikasi")
        screen.waitFor("the list") { screen.shows("Jadwal Anda berubah") }
        screen.tap("Jadwal Anda berubah")
        screen.waitFor("the audit") { screen.shows("Alasan: Penyesuaian kebutuhan gudang") }
        // The new shift's name and time range must appear as one text split over two lines.
        assertTrue(screen.shows("Siang\n13:00 – 21:00"))
        assertEquals("Perubahan jadwal", activity.current)
    }

    @Test
    fun aNoticeOfTwoDaysShowsEachDaysCurrentScheduleAndRetriesItsRead() {
        // The target lists two dates, so the notice opens on the first date and offers the second
        // as a separate tappable date.
        val target = JSONObject().put("type", "schedule").put("company_id", 7).put("user_id", 42).put("dates", JSONArray(listOf("2026-03-02", "2026-03-03")))
        server.notifications.publish(7, 42, "Jadwal dua hari", "Shift dua hari dipindah.", target)
        screen.tap("Layanan")
        screen.tap("Notifikasi")
        screen.waitFor("the list") { screen.shows("Jadwal dua hari") }
        screen.tap("Jadwal dua hari")
        screen.waitFor("the first day's schedule") { screen.shows("Jadwal terkini • Senin, 2 Mar 2026") && screen.shows("Shift Pagi") }
        // Without its rules' mode the stand-in cannot answer the day's read once.
        val mode = server.attendance.rules.remove("mode")
        // Tapping the second date starts a read that fails while the mode is missing, and the
        // screen must then offer a retry.
        described("2026-03-03, Tanggal perubahan jadwal").first().performClick()
        screen.waitFor("the failed read") { screen.shows("Coba lagi") }
        // Putting the removed value back before retrying lets the same read succeed, which shows
        // that the retry reloads the day.
        server.attendance.rules.put("mode", mode)
        screen.tap("Coba lagi")
        screen.waitFor("the second day's schedule") { screen.shows("Jadwal terkini • Selasa, 3 Mar 2026") && screen.shows("Shift Pagi") }
    }
}
