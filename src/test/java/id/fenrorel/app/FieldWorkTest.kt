/*
 * Drives the app under Robolectric through field work: an ISP visit from depart to close, a Smart
 * Hand ticket up to submission, a shot that outlives its process, an action queued while offline,
 * and standby duty. Before each test, setup writes a face image and a pose file into a temporary
 * folder, points the camera provider property at the image, grants camera, location and
 * notification permissions, and opens the activity. All helpers share the paused main looper: pump
 * moves it forward while real camera threads run, at waits for a location listener and then feeds
 * it a fix, and picked answers the latest picker request. Each test then reads the JSON the server
 * recorded to check what the app sent.
 */
package id.fenrorel.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import id.fenrorel.stubs.Screen
import id.fenrorel.stubs.StandInKeyStore
import id.fenrorel.stubs.StandInServer
import id.fenrorel.stubs.field
import id.fenrorel.stubs.tasks
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** An ISP visit, a Smart Hand ticket walked to submit, its offline queue, and standby duty. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FieldWorkTest : AppTest() {
    /**
     * JUnit creates a fresh folder for each test, so face.png, face.face and any shots never carry
     * over from one test to the next.
     */
    @get:Rule val folder = TemporaryFolder()

    @Before
    fun start() {
        // The oval is drawn over the gray background of face.png, which is the file the camera
        // property points to below.
        image("face.png") { it.color = java.awt.Color(0xE0B090); it.fillOval(130, 160, 220, 290) }
        // The run starts with a low smile value; the Smart Hand test raises it to 0.9 only at the
        // moment it wants the capture to go on.
        pose(0.1)
        System.setProperty(ProcessCameraProvider.PROPERTY, folder.root.resolve("face.png").path)
        // Granting these permissions up front means no permission prompt interrupts any flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // This is called last, so the camera property and the permissions are already in place
        // when it runs.
        open()
    }

    @After
    fun stop() {
        // Tears the activity down in lifecycle order: pause, then stop, then destroy.
        controller.pause().stop().destroy()
    }

    /**
     * Writes a 480×640 RGB picture and returns its file: a gray fill first, then the caller's
     * drawing on top. For example, image("shot.jpg") with no drawing gives a plain gray JPEG.
     */
    private fun image(name: String, draw: (java.awt.Graphics2D) -> Unit = {}): File = folder.root.resolve(name).also { file ->
        val picture = BufferedImage(480, 640, BufferedImage.TYPE_INT_RGB)
        // The graphics object is disposed only after draw has run, so every stroke is in the
        // picture before it is written.
        picture.createGraphics().apply { color = java.awt.Color.GRAY; fillRect(0, 0, 480, 640); draw(this); dispose() }
        // The format follows the name: a name ending in ".png" is written as PNG, and any other
        // name as JPEG.
        ImageIO.write(picture, if (name.endsWith(".png")) "png" else "jpg", file)
    }

    /**
     * Sets the smile value while yaw and pitch stay at 0.
     */
    private fun pose(smile: Double) {
        // The JSON goes to face.next first, so face.face is never read half-written.
        val next = folder.root.resolve("face.next").apply { writeText("""{"yaw": 0, "pitch": 0, "smile": $smile}""") }
        // ATOMIC_MOVE swaps the whole file in one step, and REPLACE_EXISTING lets each call
        // replace the previous pose.
        Files.move(next.toPath(), folder.root.resolve("face.face").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /** Camera frames and detection run on real threads: the looper's clock moves along with them. */
    private fun pump(what: String, turns: Int = 300, condition: () -> Boolean) {
        // Each turn sleeps 50 ms of real time and moves the looper 100 ms. The default of 300
        // turns therefore allows about 15 s of real time and 30 s on the looper; 700 turns allow
        // about 35 s and 70 s.
        repeat(turns) {
            // Returns as soon as the condition holds, so a quick success costs no sleep at all.
            if (condition()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // After the last turn the condition is checked once more, and a failure message lists the
        // texts on screen.
        assertTrue("waited for $what; the screen shows ${screen.texts()}", condition())
    }

    /** Once the app waits for a fix, the phone's GPS (or network location) reports one a second later. */
    private fun at(lat: Double, lng: Double) {
        val gps = shadowOf(activity.getSystemService(LocationManager::class.java))
        var provider = ""
        // Polls until the GPS or the network provider has a registered update listener. GPS is
        // checked first, so when both wait, the fix goes to GPS.
        pump("a location wait") { provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstOrNull { gps.getLocationUpdateListeners(it).isNotEmpty() }.orEmpty(); provider != "" }
        // Moving the looper one second forward before building the fix makes its elapsed-realtime
        // stamp at least a second later than the moment the wait was seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Accuracy is 8 m, and both timestamps are taken now: wall-clock time and elapsed
        // realtime.
        gps.simulateLocation(Location(provider).apply {
            latitude = lat; longitude = lng; accuracy = 8f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * Logs in, waits until the current screen is "Beranda" and fsmVisible() returns true, and only
     * then walks Layanan → Teknisi → door.
     */
    private fun logInAndOpen(door: String) {
        screen.waitFor("the login page") { screen.shows("Kata sandi") }
        screen.type("Nama pengguna", "rudi")
        screen.type("Kata sandi", "kabel2468")
        screen.tap("Masuk")
        screen.waitFor("Smart Hand access") { activity.current == "Beranda" && activity.fsmVisible() }
        screen.tap("Layanan")
        screen.tap("Teknisi")
        screen.tap(door)
    }

    /**
     * Dismisses the newest dialog, then idles so the screen settles before the next step.
     */
    private fun dialogOk() { ShadowDialog.getLatestDialog().dismiss(); screen.idle() }

    /** The picker's answer: a gallery pick of [file], or a camera shot written where the app asked. */
    private fun picked(file: File?) {
        // Takes the next activity the app started for a result, so this must be called only after
        // the app has opened the picker.
        val request = shadowOf(activity).nextStartedActivityForResult
        // With a null file the camera path is used: a fresh gray JPEG is shot into the request,
        // and the result comes back with no data.
        if (file == null) shoot(request.intent, image("shot.jpg").readBytes())
        val pick = file?.let { Uri.parse("content://media/picked/${it.name}") }
        // For a gallery pick, the content Uri is backed by the file's stream, so the app reads
        // exactly these bytes.
        pick?.let { shadowOf(activity.contentResolver).registerInputStream(it, file.inputStream()) }
        // The result is always RESULT_OK. A gallery pick carries its Uri; a camera shot carries
        // null data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, pick?.let { Intent().setData(it) })
        screen.idle()
    }

    /**
     * Clicks the first checkbox whose text equals label exactly; if none matches, first throws.
     */
    private fun check(label: String) { views().filterIsInstance<CheckBox>().first { it.text.toString() == label }.performClick(); screen.idle() }

    /**
     * Walks the view tree lazily, depth first, yielding each parent before its children.
     */
    private fun views(v: View = activity.window.decorView): Sequence<View> = sequence {
        yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /** From depart to close the visit shares the technician's position; a colleague's visit shares nothing. */
    @Test
    fun technicianWalksAnIspVisitFromDepartToClose() {
        logInAndOpen("Jadwal teknisi")
        screen.waitFor("the day's visits") { screen.shows("Internet putus sejak pagi") && screen.shows("Pasang baru di ruko") }
        // "Pasang baru di ruko" is the colleague's visit that the class comment says shares
        // nothing.
        screen.tap("Pasang baru di ruko")
        screen.waitFor("a colleague's visit") { screen.shows("Berangkat") }
        screen.tap("Berangkat")
        // Departing on a colleague's visit starts no TaskLocationService.
        assertTrue(locationServices().isEmpty())
        screen.tap("Kembali ke jadwal")
        screen.waitFor("the day's visits") { screen.shows("Internet putus sejak pagi") }
        screen.tap("Internet putus sejak pagi")
        // Each pair is the action to tap and the label that must appear after a fix; the last pair
        // waits for a result text rather than a button.
        listOf("Berangkat" to "Tiba di lokasi", "Tiba di lokasi" to "Mulai kerja", "Mulai kerja" to "Cek jaringan", "Cek jaringan" to "Sinyal ONT normal.").forEach { (action, next) ->
            screen.waitFor(action) { screen.shows(action) }
            screen.tap(action)
            // A second tap while the fix is awaited replaces the first wait, so one post goes out.
            if (action == "Tiba di lokasi") { screen.idle(); val one = waits(); screen.tap(action); screen.idle(); assertEquals("one location wait", one, waits()) }
            // Every step in the loop, including "Cek jaringan", waits for a location fix before
            // the next label appears.
            at(-6.9147, 107.6098)
            screen.waitFor(next) { screen.shows(next) }
            // Only after "Berangkat" are the service and its two shared points checked; the
            // controller is kept so the close can be checked against it.
            if (action == "Berangkat") sharing = sharesTwoFixes()
        }
        screen.tap("Tutup kunjungan")
        check("Kabel drop diperiksa")
        check("ONT menyala normal")
        screen.tap("Galeri")
        picked(image("rumah.jpg"))
        screen.waitFor("the photo in the form") { screen.shows("Hapus") }
        screen.tap("Kirim")
        // Sending the close form also waits for a fix.
        at(-6.9147, 107.6098)
        screen.waitFor("the closed visit") { screen.shows("Kunjungan sudah dicatat.") }
        val ticket = server.field.isp.first()
        assertEquals("selesai", ticket.getString("status"))
        assertEquals(1, ticket.getJSONArray("photo_list").length())
        // At least one stored file must match the picked JPEG byte for byte.
        assertTrue(server.field.files.values.any { it.contentEquals(folder.root.resolve("rumah.jpg").readBytes()) })
        // By the time the visit is closed, the service has stopped itself; destroy then releases
        // the controller.
        assertTrue(shadowOf(sharing.get()).isStoppedBySelf)
        sharing.destroy()
    }

    /**
     * Counts the location listeners registered on GPS and network together; the taps and the
     * cancelled capture are compared against this number.
     */
    private fun waits() = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).sumOf { shadowOf(activity.getSystemService(LocationManager::class.java)).getLocationUpdateListeners(it).size }

    /**
     * Set only inside the ISP visit test's loop; reading it before that throws.
     */
    private lateinit var sharing: ServiceController<TaskLocationService>

    /**
     * Keeps only the started-service intents whose component is TaskLocationService.
     */
    private fun locationServices() = shadowOf(RuntimeEnvironment.getApplication()).allStartedServices.filter { it.component?.className == TaskLocationService::class.java.name }

    /** The phone starts the service that the depart asked for; two fixes reach the stand-in as the visit task's points. */
    private fun sharesTwoFixes(): ServiceController<TaskLocationService> {
        // single() requires exactly one such intent. The service is built from it, created, and
        // given flags 0 and start id 1.
        val service = Robolectric.buildService(TaskLocationService::class.java, locationServices().single()).create().startCommand(0, 1)
        // The foreground notification's title must read "CyGap · Lokasi tugas aktif".
        assertEquals("CyGap · Lokasi tugas aktif", shadowOf(service.get()).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The two latitudes are fed 30 s apart on the looper, and each must reach the server as a
        // ping for task 7101 before the next is sent.
        listOf(-6.9101, -6.9123).forEach { lat ->
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat; longitude = 107.6098; accuracy = 8f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // A fix that comes while a round is busy, or within 30 s of the last one, goes with the next 30 s round.
            pump("the point at $lat", 700) { server.tasks.pings.any { it.getLong("task_id") == 7101L && it.getDouble("lat") == lat } }
        }
        // Returns the running controller so the close can check that the service stopped itself.
        return service
    }

    @Test
    fun technicianWalksASmartHandTicketToSubmit() {
        logInAndOpen("Smart Hand")
        screen.waitFor("the ticket list") { screen.shows("SH-5101") }
        screen.tap("SH-5101")
        screen.waitFor("the ticket") { screen.shows("Berangkat ke gerai") }
        screen.tap("Berangkat ke gerai")
        screen.waitFor("the check-in step") { screen.shows("Check-in di gerai") }
        screen.tap("Check-in di gerai")
        // Pumps until the first of the two face frames is taken at the low smile.
        pump("the first face frame") { screen.shows("1 dari 2 foto selesai") }
        // A cancelled capture lets the camera go: a smile then takes no frame and waits for no fix.
        views().first { it is TextView && it.text.toString() == "Batal" }.performClick()
        // Raising the smile right after the cancel gives 30 turns (1.5 s real, 3 s on the looper)
        // for a stray capture to show; none may start a location wait.
        pose(0.9)
        repeat(30) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertEquals(0, waits())
        // The smile is lowered again so the restarted capture stops at the first frame, as the
        // first run did.
        pose(0.1)
        screen.tap("Check-in di gerai")
        pump("the first face frame") { screen.shows("1 dari 2 foto selesai") }
        // Raising the smile lets the capture go on to a location wait, which at answers.
        pose(0.9)
        at(-6.8853, 107.6136)
        // Waits until the submit button shows and "Mengirim" is gone, so the earlier request has
        // finished.
        screen.waitFor("work on site") { screen.shows("Kirim untuk verifikasi") && !screen.shows("Mengirim") }
        // Submitting before the checklist is refused by the server, and the app says what is missing.
        screen.tap("Kirim untuk verifikasi")
        screen.waitFor("the refusal") { screen.shows("Checklist wajib belum lengkap.") }
        // The refusal names the missing checklist item "Periksa daya".
        assertTrue(screen.shows("Periksa daya"))
        dialogOk()
        // Each kind of evidence goes through the camera path, and its count must reach "1 foto"
        // before the next kind starts.
        listOf("Foto sebelum", "Foto sesudah", "Foto S/N perangkat").forEach { kind ->
            screen.tap(kind)
            picked(null)
            screen.waitFor(kind) { screen.shows("$kind: 1 foto") }
        }
        check("Periksa daya (wajib)")
        check("Ganti unit printer (wajib)")
        screen.tap("Simpan checklist")
        // Waits until the server marks the second checklist item (index 1) as done.
        screen.waitFor("the checklist on the server") { server.field.fsm[0].getJSONObject("kerja").getJSONArray("checklist").getJSONObject(1).optBoolean("selesai") }
        // The reload must show the serial step with the send-queue banner gone, so no action is
        // still queued.
        screen.waitFor("the reloaded ticket") { screen.shows("Isi Nomor seri (S/N)") && !screen.shows("ANTREAN KIRIM") }
        screen.tap("Isi Nomor seri (S/N)")
        screen.type("Nomor seri (S/N)", "SN-NEW-77")
        screen.tap("Simpan")
        screen.waitFor("the serial") { screen.shows("Nomor seri (S/N) (wajib): SN-NEW-77") }
        screen.type("S/N lama", "SN-OLD-1")
        screen.type("S/N baru", "SN-NEW-77")
        screen.type("Nama PIC penandatangan", "Dedi")
        screen.type("Tindakan (bahasa Inggris)", "Replaced the receipt printer")
        // The fifth star is clicked here, which the server records as csat_score 5.
        views().first { it.contentDescription == "Bintang 5" }.performClick()
        check("PIC sudah menguji fungsi perangkat")
        val pad = views().filterIsInstance<FsmSignatureView>().first()
        val t = SystemClock.uptimeMillis()
        // The stroke presses at x=2, makes 20 moves across the pad's width in steps of width/20,
        // and lifts at the full width. The y value cycles 50, 60, 40 (from 40 + it%3*10).
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2f, 40f, 0))
        (1..20).forEach { pad.dispatchTouchEvent(MotionEvent.obtain(t, t + it, MotionEvent.ACTION_MOVE, pad.width * it / 20f, 40f + it % 3 * 10, 0)) }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, pad.width.toFloat(), 40f, 0))
        assertTrue(pad.signed)
        screen.tap("Simpan BAST")
        screen.waitFor("the BAST on the server") { screen.shows("Tersimpan: BAST-5101 • Dedi") }
        screen.tap("Kirim untuk verifikasi")
        screen.waitFor("the submitted ticket") { screen.shows("Menunggu verifikasi Service Desk.") }
        val ticket = server.field.fsm[0]
        assertEquals("awaiting_verification", ticket.getString("status"))
        assertEquals(5, ticket.getJSONObject("bast").getInt("csat_score"))
        // The signature appears among the evidence as "ttd_pic".
        assertTrue(ticket.getJSONArray("bukti").toString().contains("ttd_pic"))
    }

    @Test
    fun aShotTakenAsTheProcessEndsIsSentAfterTheStart() {
        logInAndOpen("Smart Hand")
        screen.waitFor("the ticket list") { screen.shows("SH-5102") }
        screen.tap("SH-5102")
        screen.waitFor("the ticket") { screen.shows("Foto sebelum: 0 foto") }
        screen.tap("Foto sebelum")
        // The shot is written into the camera request, but its result is never delivered before
        // newProcess().
        shoot(shadowOf(activity).nextStartedActivityForResult.intent, image("shot.jpg").readBytes())
        newProcess()
        // After newProcess() the restored ticket still counts the shot, and the server lists it
        // first on fsm[1] as photo_before.
        screen.waitFor("the restored ticket with its shot") { screen.shows("Foto sebelum: 1 foto") }
        assertEquals("photo_before", server.field.fsm[1].getJSONArray("evidence").getJSONObject(0).getString("kind"))
    }

    @Test
    fun aQueuedActionWaitsForTheNetworkAndIsSentWhenItReturns() {
        logInAndOpen("Smart Hand")
        screen.waitFor("the ticket list") { screen.shows("SH-5102") }
        screen.tap("SH-5102")
        screen.waitFor("the ticket") { screen.shows("Simpan checklist") }
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Both sides are cut: the server refuses requests, and the phone reports no active
        // network.
        server.field.cut = true
        connectivity.setDefaultNetworkActive(false)
        check("Periksa kabel LAN (wajib)")
        screen.tap("Simpan checklist")
        screen.waitFor("the queued checklist") { screen.shows("1 aksi menunggu dikirim • tidak ada koneksi") }
        // Holds the server's live JSON object, so reading it again later sees the update once the
        // queue is sent.
        val item = server.field.fsm[1].getJSONObject("kerja").getJSONArray("checklist").getJSONObject(0)
        assertFalse(item.optBoolean("selesai"))
        connectivity.setDefaultNetworkActive(true)
        // Every registered network callback is told directly that the network is available.
        connectivity.networkCallbacks.forEach { it.onAvailable(activity.getSystemService(ConnectivityManager::class.java).activeNetwork!!) }
        // Online again while the server's connection is still cut: the phone's queue keeps the checklist waiting.
        val queue = FsmQueueStore(activity, "${activity.base}|${activity.companyId()}|${activity.userId()}").vault
        // The single queued job must have made exactly one attempt against the cut server.
        screen.waitFor("the cut attempt") { queue.queue().jobs.single().attempts == 1 }
        // A failed attempt while cut leaves the job waiting rather than marked failed.
        assertFalse(queue.queue().jobs.single().failed)
        server.field.cut = false
        // Once the server is reachable again, a second availability signal makes the queue send.
        connectivity.networkCallbacks.forEach { it.onAvailable(activity.getSystemService(ConnectivityManager::class.java).activeNetwork!!) }
        // Waits until the server item is done and the queue banner has gone from the screen.
        screen.waitFor("the sent checklist") { item.optBoolean("selesai") && !screen.shows("ANTREAN KIRIM") }
    }

    @Test
    fun standbyDutySharesThePositionUntilTurnedOff() {
        logInAndOpen("Smart Hand")
        screen.waitFor("the duty card") { screen.shows("Aktifkan Siaga") }
        screen.tap("Aktifkan Siaga")
        // The phone starts the foreground service that the duty asked for.
        val service = Robolectric.buildService(TaskLocationService::class.java, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
            .create().startCommand(0, 1)
        at(-6.8853, 107.6136)
        // The presence report must carry location "ok" and the same latitude that was fed in.
        screen.waitFor("a presence report") { server.field.presence.any { it.optString("location") == "ok" && it.optDouble("lat") == -6.8853 } }
        screen.waitFor("the duty card") { screen.shows("Siaga aktif · terkirim") }
        screen.tap("Matikan Siaga")
        // Turning duty off sends one more presence report, with duty "off".
        screen.waitFor("duty off") { server.field.presence.last().optString("duty") == "off" }
        assertTrue(screen.shows("Aktifkan Siaga"))
        // The controller built above is released at the end of the test.
        service.destroy()
    }
}
