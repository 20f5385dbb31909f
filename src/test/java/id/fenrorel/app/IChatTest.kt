/*
 * Covers iChat: the inbox, sending with delivery receipts, live arrival with reconnect and replay,
 * retracting, and stopping a live location. Before each test, setup logs in, waits for the home
 * screen and a connected live socket, then opens iChat and waits for the inbox. The server's chat
 * object plays the other member: send and mark act as user 44, while rooms, messages, events and
 * replays record what the app did.
 */
package id.fenrorel.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import id.fenrorel.stubs.chat
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** iChat: the inbox, sending with receipts, live arrival with reconnect and replay, and retracting. */
@RunWith(RobolectricTestRunner::class)
class IChatTest : AppTest() {
    /**
     * Looks up room 1 again on every access, so it always reads the server's current room.
     */
    private val dm get() = server.chat.rooms.first { it.id == 1L }

    @Before
    fun openInbox() {
        open()
        logIn("budi", "rahasia123")
        // The live socket must be connected here, or later live arrivals would have no way to
        // reach the app.
        screen.waitFor("the live socket") { activity.current == "Beranda" && NotificationRuntime.live?.connected == true }
        screen.tap("Layanan")
        screen.tap("iChat")
        screen.waitFor("the inbox") { screen.shows("Tim Gudang") }
    }

    private fun openDm() {
        screen.tap("Dewi Lestari")
        // Waits for the thread's latest text and for loading to end, so taps are not lost to a
        // reload.
        screen.waitFor("the thread") { screen.shows("Pesan ke-60") && !activity.chat.loading }
    }

    @Test
    fun inboxShowsTheRoomsWithTheirLastMessage() {
        assertTrue(screen.shows("Dewi Lestari"))
        assertTrue(screen.shows("Pesan ke-60"))
        assertTrue(screen.shows("dapat ditinjau perusahaan"))
    }

    @Test
    fun textAndPhotoAreSentAndSeenDelivered() {
        openDm()
        // Tapping send with an empty field stores nothing: only the typed text appears later from
        // sender 42.
        screen.tap("Kirim")
        screen.type("Tulis pesan", "Barang sudah tiba")
        screen.tap("Kirim")
        screen.waitFor("the confirmed text") { screen.shows("Barang sudah tiba") && !screen.shows("Mengirim…") }
        // Sender 42 in room 1 has exactly one text message, so the empty tap sent nothing.
        assertEquals(listOf("Barang sudah tiba"), server.chat.messages.filter { it.from == 42L && it.room == 1L }.map { it.body })
        // A 64×48 black JPEG in a temp file serves as the picked photo.
        val photo = File.createTempFile("foto", ".jpg").also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        screen.tap("Foto")
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        screen.waitFor("the stored photo") { server.chat.messages.any { it.from == 42L && it.kind == "image" && it.photo!!.isNotEmpty() } }
        // Dewi's phone reads the room: both messages become delivered.
        server.chat.mark(44, dm, server.chat.messages.last().id, false)
        // Both own messages must show the double mark "✓✓".
        screen.waitFor("the delivered marks") { screen.texts().count { it == "✓✓" } == 2 }
    }

    @Test
    fun messagesOfAnotherMemberArriveLiveAndAfterAReconnect() {
        openDm()
        // Scrolling away from the bottom makes the new message appear with the "1 pesan baru"
        // marker.
        activity.chat.scroll!!.scrollTo(0, 0)
        screen.idle()
        server.chat.send(44, dm, "text", "Halo dari Dewi")
        screen.waitFor("the new message below") { screen.shows("Halo dari Dewi") && screen.shows("1 pesan baru") }
        // The server drops the sockets, and the test waits until the app sees the disconnect.
        server.chat.dropSockets()
        screen.waitFor("the dropped socket") { NotificationRuntime.live?.connected == false }
        server.chat.send(44, dm, "text", "Terkirim saat terputus")
        // A message sent while disconnected must show up once the app has reconnected.
        screen.waitFor("the replayed message") { screen.shows("Terkirim saat terputus") && NotificationRuntime.live?.connected == true }
        // The server counts at least one replay, so the missed message came back through a replay.
        assertTrue(server.chat.replays > 0)
    }

    @Test
    fun ownMessageIsRetracted() {
        openDm()
        screen.type("Tulis pesan", "Salah kirim")
        screen.tap("Kirim")
        screen.waitFor("the confirmed text") { screen.shows("Salah kirim") && !screen.shows("Mengirim…") }
        screen.tap("Salah kirim")
        screen.tap("Tarik")
        screen.waitFor("the retracted message") { screen.shows("Pesan ini telah ditarik.") && !screen.shows("Salah kirim") }
        // The server's last message is marked retracted, not deleted.
        assertTrue(server.chat.messages.last().retracted)
    }

    @Test
    fun ownLiveLocationIsStopped() {
        screen.tap("Tim Gudang")
        screen.waitFor("the live location") { screen.shows("Hentikan berbagi") }
        screen.tap("Hentikan berbagi")
        screen.waitFor("the stopped sharing") { screen.shows("Lokasi berbatas waktu") && !screen.shows("Hentikan berbagi") }
        val live = server.chat.messages.first { it.kind == "live_location" }
        // Stopping the share sets active to false on the live-location message.
        assertEquals(false, live.location!!.get("active"))
        // A "location_stop" event naming that message id must also have been sent.
        assertTrue(server.chat.events.any { it.json.getString("event") == "location_stop" && it.json.getJSONObject("data").getLong("message_id") == live.id })
    }
}
