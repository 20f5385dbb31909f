/*
 * Signs in through the login form before each test and waits for the home tab and the access
 * attempt. It then opens Layanan, so every test starts from the services menu. The tests cover
 * hotel rooms and the user's own housekeeping tasks, a filtered chat thread that is replied to and
 * resolved, and a message reply followed by a device disconnect. Each is checked by the text the
 * screens show.
 */
package id.fenrorel.app

import androidx.appcompat.app.AlertDialog
import id.fenrorel.stubs.Screen
import id.fenrorel.stubs.StandInKeyStore
import id.fenrorel.stubs.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Business services on the stand-in: hotel rooms and tasks, live chat with customers, WhatsApp Studio. */
@RunWith(RobolectricTestRunner::class)
class BusinessTest : AppTest() {

    @Before
    fun start() {
        open()
        screen.waitFor("the login page") { screen.shows("Kata sandi") }
        screen.type("Nama pengguna", "budi")
        screen.type("Kata sandi", "rahasia123")
        screen.tap("Masuk")
        screen.waitFor("the home tab") { activity.current == "Beranda" && activity.accessAttempted }
        screen.tap("Layanan")
    }

    @Test
    fun roomsAndOwnHousekeepingTasks() {
        screen.tap("Hotel")
        screen.waitFor("the rooms") { screen.shows("Kamar 101") && screen.shows("Kamar 201") && screen.shows("Jangan ganggu: Aktif") }
        screen.tap("Tugas housekeeping")
        screen.waitFor("the own tasks") { screen.shows("Kamar 102") && screen.shows("Jenis: Ganti handuk") }
        // Only the signed-in user's own tasks are listed, so an inspection task is absent.
        assertFalse(screen.shows("Inspeksi"))
    }

    @Test
    fun liveChatIsFilteredRepliedAndResolved() {
        screen.tap("Live chat")
        screen.waitFor("the threads") { screen.shows("Maya Sari") }
        screen.tap("Semua")
        // "Terbuka" is the second item of the filter list.
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0)
        // The filter keeps open threads only: one thread appears while another disappears.
        screen.waitFor("the open threads") { screen.shows("Rina Kusuma") && !screen.shows("Maya Sari") }
        screen.tap("Rina Kusuma")
        screen.waitFor("the thread") { screen.shows("Apakah kamar suite") }
        screen.tap("Kirim balasan")
        // An empty reply is refused before anything is sent.
        screen.waitFor("the refusal") { screen.shows("Tulis balasan terlebih dahulu.") }
        screen.type("Balasan agen", "Masih tersedia, silakan pesan.")
        screen.tap("Kirim balasan")
        // Confirms the send. The reply then appears with the agent's name.
        screen.tap("Lanjutkan")
        screen.waitFor("the reply") { screen.shows("Masih tersedia, silakan pesan.") && screen.shows("Budi Santoso") }
        screen.tap("Tandai selesai")
        screen.tap("Lanjutkan")
        screen.waitFor("the resolved status") { screen.shows("resolved • bot • web") }
        activity.back()
        // Back keeps the chosen filter, so the excluded thread is still hidden.
        screen.waitFor("the open threads again") { activity.current == "Live chat" && screen.shows("Agus Pratama") && !screen.shows("Maya Sari") }
    }

    @Test
    fun whatsappReplyAndDeviceDisconnect() {
        screen.tap("WhatsApp Studio")
        screen.tap("Pesan WhatsApp")
        screen.waitFor("the inbox") { screen.shows("Lestari") && screen.shows("Hendra") }
        screen.tap("Hendra")
        screen.waitFor("the conversation") { screen.shows("Sudah, nomor resi menyusul.") }
        screen.type("Tulis balasan", "Resi JNE-123")
        screen.tap("Kirim balasan")
        // The second tap confirms the send in its dialog.
        screen.tap("Kirim")
        screen.waitFor("the sent reply") { screen.shows("Status pesan") && screen.shows("Resi JNE-123") }
        screen.tap("OK")
        activity.back()
        screen.waitFor("the inbox again") { screen.shows("Lestari") }
        activity.back()
        screen.tap("Perangkat WhatsApp")
        screen.waitFor("the devices") { screen.shows("CS Pusat") }
        screen.tap("CS Pusat")
        screen.waitFor("the device") { screen.shows("Putuskan perangkat") }
        screen.tap("Putuskan perangkat")
        screen.tap("Putuskan")
        // The device page shows the lost connection and who ended it.
        screen.waitFor("the disconnected device") { screen.shows("Koneksi: Terputus") && screen.shows("Oleh Budi Santoso") }
        // Three backs leave the device detail, the device list and the studio menu, reaching
        // Layanan. One more reaches Beranda, and the last finishes the activity.
        repeat(3) { activity.back() }
        assertEquals("Layanan", activity.current)
        activity.back()
        assertEquals("Beranda", activity.current)
        activity.back()
        assertTrue(activity.isFinishing)
    }
}
