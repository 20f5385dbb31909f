/*
 * Drives the attendance and identity screens end to end under Robolectric. The camera is fed from
 * PNG files in a temporary folder, plus a JSON pose file that pose() swaps atomically. start()
 * prepares the face image and a neutral pose, sets the camera property, grants camera and
 * fine-location permissions and only then opens the activity, so frames are available from the
 * first screen. Location fixes come from at(). pump() advances wall time and the main looper
 * together, because frames arrive on real threads while the app's delays run on the looper clock.
 * Each test checks both the screen and what the server recorded.
 */
package id.fenrorel.app

import android.Manifest
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import id.fenrorel.stubs.Screen
import id.fenrorel.stubs.StandInKeyStore
import id.fenrorel.stubs.StandInServer
import id.fenrorel.stubs.attendance
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.DayOfWeek
import java.time.Duration
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Attendance and identity: the QR login, check in and out, workplace, schedule, face enrolment, KTP; the camera sees image files. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttendanceIdentityTest : AppTest() {
    /**
     * A fresh folder for each test, so images and the pose file never carry over from one test to
     * the next.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var face: File
    /**
     * Indonesian day and month names, matching the text the schedule prints. It is used both to
     * tap a day and to find a week's Monday.
     */
    private val dayFormat = DateTimeFormatter.ofPattern("EEEE, d MMM yyyy", Locale("id", "ID"))

    @Before
    fun start() {
        // A face is a filled oval on a plain background; its sidecar says how it is held.
        face = image("face.png") { it.color = java.awt.Color(0xE0B090); it.fillOval(130, 160, 220, 290) }
        // The pose file must exist before the camera starts reading. 0.1 is the neutral expression
        // that attend() also returns to.
        pose(smile = 0.1)
        // Set before open() so the property is already in place when the activity is created.
        System.setProperty(ProcessCameraProvider.PROPERTY, face.path)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        open()
        Screen(controller.get()).allowPermissions()
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
    }

    /**
     * Every image is 480 by 640 on gray, with the caller's drawing on top. Reusing a name
     * overwrites the file, as qr() does on each call.
     */
    private fun image(name: String, draw: (java.awt.Graphics2D) -> Unit): File = folder.root.resolve(name).also { file ->
        val picture = BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { color = java.awt.Color.GRAY; fillRect(0, 0, 480, 640); draw(this); dispose() }
        ImageIO.write(picture, "png", file)
    }

    /**
     * Each module of the 400 by 400 matrix becomes one pixel at offset 40,120. The code therefore
     * spans x 40 to 439 and y 120 to 519, inside the frame with a margin on every side.
     */
    private fun qr(text: String) = image("qr.png") { g ->
        val matrix = MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400)
        // White replaces the gray background, so the dark modules stand on a light field.
        g.color = java.awt.Color.WHITE; g.fillRect(0, 0, 480, 640); g.color = java.awt.Color.BLACK
        for (x in 0 until 400) for (y in 0 until 400) if (matrix[x, y]) g.fillRect(40 + x, 120 + y, 1, 1)
    }

    /** The person in front of the camera changes expression: the frame's sidecar is replaced at once. */
    private fun pose(smile: Double) {
        val next = folder.root.resolve("face.next").apply { writeText("""{"yaw": 0, "pitch": 0, "smile": $smile}""") }
        // The move uses ATOMIC_MOVE, so a reader of face.face sees either the whole old pose or
        // the whole new one, never a half-written file.
        Files.move(next.toPath(), folder.root.resolve("face.face").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** A new fix, a second after the last one (the app asks for one a second). */
    private fun at(lat: Double, lng: Double) {
        // Moving the looper a second first gives this fix a later time than the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Frames and detection run on real threads, the app's holds on the looper's clock: both move on together. */
    private fun pump(what: String, condition: () -> Boolean) {
        // At most 300 rounds of 100 ms, which is about 30 s of real time and 30 s of looper time.
        // After that, the final assertion fails and lists the screen's texts.
        repeat(300) {
            if (condition()) return
            // Sleeping lets the camera and detection threads progress. Idling the looper then runs
            // what they posted back, along with any delays that fell due.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertTrue("waited for $what; the screen shows ${screen.texts()}", condition())
    }

    private fun signIn(user: String, password: String) { logIn(user, password); home() }

    /**
     * Walks the tree lazily, parent before children, so callers that stop at the first match visit
     * no more views.
     */
    private fun views(v: View = activity.window.decorView): Sequence<View> = sequence {
        yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /**
     * Looks only inside the latest dialog's window, not the activity. The window is asserted
     * non-null.
     */
    private fun dialogShows(text: String) = views(ShadowDialog.getLatestDialog().window!!.decorView).any { (it as? TextView)?.text?.contains(text) == true }

    private fun pickInList(index: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // No view is passed, only the position, with an id equal to it. Idling afterwards lets the
        // item's handler finish.
        list.performItemClick(null, index, index.toLong()); screen.idle()
    }

    /**
     * The first tap opens the camera. Only after a face is detected inside the zone does the
     * second tap start capture.
     */
    private fun attend(button: String) {
        screen.tap(button)
        pump("the live camera") { activity.camera != null }
        at(-6.2003, 106.8167)
        pump("a face in the zone") { screen.shows("Wajah terdeteksi") }
        screen.tap(button)
        pump("the first pose") { screen.shows("1 dari 2 foto selesai") }
        // The first photo is taken with the neutral pose. A smile lets the second photo complete.
        pose(smile = 0.9)
        pump("the receipt") { screen.shows("Kehadiran tercatat") }
        // Back to neutral, so a later attend() starts from the same pose.
        pose(smile = 0.1)
    }

    @Test
    fun checksInInsideTheZoneAndOut() {
        signIn("budi", "rahasia123")
        screen.tap("Absen sekarang")
        screen.waitFor("the attendance page") { screen.shows("Belum absen masuk") }
        screen.type(AttendanceNote.HINT, "rapat di kantor klien")
        screen.tap("Absen masuk")
        pump("the live camera") { activity.camera != null }
        // This fix lies outside the zone, so the first capture is refused with the 100 m message.
        at(-6.21, 106.816666)
        pump("the refusal") { screen.shows("Di luar radius 100 m") }
        screen.tap("Absen masuk")
        // A second tap while still outside waits instead of capturing, and nothing reaches the
        // server. The camera stays open for attend().
        pump("the wait for the zone") { screen.shows("Menunggu lokasi dan izin yang sesuai") }
        assertTrue(server.attendance.checks.isEmpty())
        assertNotNull(activity.camera)
        attend("Absen masuk")
        listOf("Masuk", "Kantor Pusat", "rapat di kantor klien").forEach { assertTrue(it, screen.shows(it)) }
        screen.tap("Selesai")
        screen.tap("Absen sekarang")
        screen.waitFor("the open session") { screen.shows("Sudah absen masuk") }
        attend("Absen pulang")
        assertTrue(screen.shows("Pulang"))
        // Exactly one check in and then one check out were recorded, in that order.
        assertEquals(listOf("in", "out"), server.attendance.checks.map { it.getString("type") })
    }

    @Test
    fun aSessionTheServerEndsLetsTheLiveCameraGo() {
        signIn("budi", "rahasia123")
        screen.tap("Absen sekarang")
        screen.waitFor("the attendance page") { screen.shows("Belum absen masuk") }
        screen.tap("Absen masuk")
        pump("the live camera") { activity.camera != null }
        // Emptying the server's sessions makes the app's next authenticated call fail.
        server.data.sessions.clear()
        // Moving the looper 41 s lets any timer that falls due within that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41))
        pump("the login page") { activity.current == "Login" }
        // After the forced logout, the camera is released and no location listener remains on
        // either the GPS or the network provider.
        assertNull(activity.camera)
        val gps = shadowOf(activity.getSystemService(LocationManager::class.java))
        assertTrue(listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).all { gps.getLocationUpdateListeners(it).isEmpty() })
    }

    @Test
    fun picksTodaysWorkplace() {
        signIn("budi", "rahasia123")
        screen.tap("Jadwal saya")
        screen.waitFor("the week") { screen.shows("Pilih tanggal") }
        screen.tap(activity.companyToday().format(dayFormat))
        pump("the workplace card") { screen.shows("Pilih lokasi") }
        assertTrue(screen.texts().toString(), screen.shows("Absen masuk: Kantor Pusat"))
        screen.tap("Pilih lokasi")
        // Picks the second entry of the workplace list.
        pickInList(1)
        pump("the saved pick") { screen.shows("Lokasi penugasan tersimpan.") }
        assertTrue(screen.shows("Lokasi: Gudang Cikarang"))
        screen.tap("Muat ulang")
        // After reload, check in is offered only at the picked workplace, and the earlier place is
        // gone.
        pump("the narrowed places") { screen.shows("Absen masuk: Gudang Cikarang") }
        assertFalse(screen.shows("Absen masuk: Kantor Pusat"))
    }

    @Test
    fun opensAWeekOfSchedule() {
        signIn("budi", "rahasia123")
        screen.tap("Jadwal saya")
        screen.waitFor("this week") { screen.shows("Pilih tanggal") }
        // The current week shows the same shift once per day, so seven rows.
        assertEquals(7, screen.texts().count { it.contains("Shift Pagi • 08:00 – 17:00") })
        screen.tap("Pilih tanggal")
        val later = activity.companyToday().plusDays(14)
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(later.year, later.monthValue - 1, later.dayOfMonth) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // with(MONDAY) stays within the Monday-to-Sunday week. A Thursday, for example, moves back
        // three days.
        val monday = later.with(DayOfWeek.MONDAY).format(dayFormat)
        screen.waitFor("the later week") { screen.shows(monday) && screen.shows("Minggu ini") }
        screen.tap(monday)
        pump("the day") { screen.shows("Zona kerja: WIB (Asia/Jakarta)") }
        assertTrue(screen.shows("08:00 – 17:00 WIB"))
        activity.back()
        // Back returns to the picked week, not to the current one.
        screen.waitFor("the picked week again") { screen.shows("Pilih tanggal") && screen.shows(monday) }
    }

    @Test
    fun enrolsAndRemovesAFace() {
        signIn("budi", "rahasia123")
        screen.tap("Absen sekarang")
        screen.waitFor("the attendance page") { screen.shows("Belum absen masuk") }
        screen.tap("Wajah")
        screen.tap("Daftarkan wajah")
        pickInList(1)
        pump("the enrolment camera") { screen.shows("Lihat lurus ke kamera") }
        // The front photo completes with the neutral pose set in start().
        pump("the front pose") { screen.shows("1 dari 2 foto selesai") }
        assertTrue(screen.shows("Lihat lurus dan tersenyum"))
        // The second photo waits for a smile, which this pose supplies.
        pose(smile = 0.9)
        pump("the enrolled face") { screen.shows("Wajah terdaftar") }
        // The server's face record under key 42 counts two images, one per pose.
        assertEquals(2, server.attendance.faces.getValue(42).getInt("images"))
        screen.tap("Hapus data wajah")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        screen.waitFor("the removal") { screen.shows("Wajah belum terdaftar") }
        assertTrue(server.attendance.faces.isEmpty())
    }

    /** rina's KTP is required: every tab but Akun leads to its page, which hides the tabs. */
    private fun ktpGate() {
        // logIn without home(), because this account lands on the KTP page instead of home.
        logIn("rina", "kenanga2468")
        screen.waitFor("the KTP page") { activity.current == "Lengkapi KTP" && screen.shows("Siapkan KTP Anda") }
    }

    @Test
    fun holdsTheTabsOnTheKtpPageUntilItIsDone() {
        ktpGate()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.bottomNav).visibility)
        screen.tap("Akun & bantuan")
        assertEquals("Akun", activity.current)
        screen.tap("Beranda")
        // Any other tab, here Beranda, leads back to the KTP page.
        assertEquals("Lengkapi KTP", activity.current)
    }

    @Test
    fun checksTheKtpStatusAndGoesOnOnceTheServerHoldsIt() {
        ktpGate()
        // Marks the KTP done on the server under key 49, so the next status check finds it.
        server.attendance.identity.getValue(49).getJSONObject("ktp").put("done", true)
        screen.tap("Periksa status")
        screen.waitFor("the home tab") { activity.current == "Beranda" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomNav).visibility)
    }

    @Test
    fun sendsAKtpPhotoAndAManualEntry() {
        ktpGate()
        screen.tap("Buka kamera")
        pump("the KTP camera") { screen.shows("Kamera siap") }
        // Turning to landscape recreates the activity, and the camera must come back ready
        // afterwards.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        pump("the KTP camera after a turn") { screen.shows("Kamera siap") }
        // A pause and resume leaves the camera paused until it is opened again by hand.
        controller.pause().resume()
        screen.waitFor("the paused camera") { screen.shows("Kamera dijeda") }
        screen.tap("Buka kamera")
        pump("the KTP camera") { screen.shows("Kamera siap") }
        screen.tap("Ambil foto")
        pump("the review") { screen.shows("Periksa foto KTP") }
        screen.tap("Gunakan foto ini")
        pump("the receipt") { screen.shows("✓ Foto KTP diterima") }
        assertTrue(server.attendance.ktpPhotos.containsKey(49))
        screen.tap("Lanjutkan")
        screen.tap("Absen sekarang")
        screen.waitFor("the attendance page") { screen.shows("KTP sudah diterima") }
        screen.tap("Lengkapi KTP")
        screen.tap("Isi data KTP manual")
        screen.waitFor("the form") { screen.shows("Kirim data KTP") }
        screen.type("NIK *", "3171234567890123")
        screen.tap("Kirim data KTP")
        assertTrue(screen.shows("Periksa kolom yang belum sesuai."))
        // Every required field is filled, but the name is a short form that doesn't match the
        // account.
        mapOf("Nama sesuai KTP *" to "Rina M", "Tempat lahir *" to "Bandung", "Tanggal lahir (YYYY-MM-DD) *" to "1990-04-12",
            "Alamat *" to "Jl. Melati 5", "Kelurahan/desa *" to "Gambir", "Kecamatan *" to "Gambir", "Kabupaten/kota *" to "Jakarta Pusat",
            "Provinsi *" to "DKI Jakarta").forEach(screen::type)
        views().filterIsInstance<RadioButton>().first { it.text == "Perempuan" }.performClick()
        screen.tap("Kirim data KTP")
        // The mismatched name is refused. Only the full name on the next try is accepted.
        screen.waitFor("the name check") { screen.shows("Nama KTP tidak cocok dengan nama akun") }
        screen.type("Nama sesuai KTP *", "Rina Marlina")
        screen.tap("Kirim data KTP")
        // The server records the entry as manual and approved, and the app then moves on to the
        // home tab.
        screen.waitFor("the entry") { server.attendance.manual[49]?.optString("source") == "manual" }
        assertEquals("approved", server.attendance.manual.getValue(49).getString("status"))
        screen.waitFor("the home tab") { activity.current == "Beranda" }
    }

    @Test
    fun logsInWithAnIdentityQr() {
        screen.waitFor("the login page") { screen.shows("Kata sandi") }
        // A QR holding only a web address, which carries no account identity.
        System.setProperty(ProcessCameraProvider.PROPERTY, qr("https://contoh.example/masuk").path)
        screen.tap("Pindai QR identitas")
        pump("the refused code") { activity.camera == null && dialogShows("QR ini tidak memuat identitas akun.") }
        // A QR with a JSON username fills the login field and closes the camera. The password is
        // still typed by hand.
        System.setProperty(ProcessCameraProvider.PROPERTY, qr("""{"username": "budi"}""").path)
        screen.tap("Pindai QR identitas")
        pump("the filled login page") { activity.camera == null && screen.field("Nama pengguna").text.toString() == "budi" }
        screen.type("Kata sandi", "rahasia123")
        screen.tap("Masuk")
        screen.waitFor("the home tab") { activity.current == "Beranda" }
    }
}
