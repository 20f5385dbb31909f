/*
 * Covers a driver's receipt photo, its cancellation and an incident report, and a manager's live
 * team map. Each test signs in with open(user, password, route), which logs in, goes home and
 * opens a route under Layanan. Photos come back as the picker's activity result and fixes through
 * the shadow LocationManager. Another phone's location push comes through post(), which calls the
 * server over HTTP directly. The map test compares TeamMapView pins with the server's points
 * before and after that push. It then opens a trail and checks that a notification intent closes
 * the live socket.
 */
package id.fenrorel.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import id.fenrorel.stubs.Screen
import id.fenrorel.stubs.StandInKeyStore
import id.fenrorel.stubs.StandInServer
import id.fenrorel.stubs.driver
import java.io.File
import java.time.Duration
import java.time.Instant
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A driver sends, cancels and lists a receipt and reports an incident; a manager watches the team map move and opens a trail. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // photos are decoded as on the phone
class DriverTest : AppTest() {
    @Before
    fun start() {
        open()
        screen.allowPermissions()
    }

    private fun open(user: String, password: String, route: String) {
        logIn(user, password); home()
        screen.tap("Layanan"); screen.tap(route)
    }

    private fun views(v: View = activity.window.decorView): Sequence<View> = sequence { yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i))) }

    private fun choose(caption: String, option: String) {
        // Finds the TextView whose text equals the caption and clicks the first TextView after it
        // in traversal order. The option is tapped once that click has been handled.
        views().dropWhile { !(it is TextView && it.text.toString() == caption) }.drop(1).filterIsInstance<TextView>().first().performClick()
        screen.idle(); screen.tap(option)
    }

    /** Another phone's call to the stand-in. */
    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + path)
        .apply { token?.let { header("Authorization", "Bearer $it") } }.post(body.toString().toRequestBody("application/json".toMediaType())).build())
        .execute().use { JSONObject(it.body!!.string()) }

    @Test
    fun driverSendsAReceiptCancelsItAndReportsAnIncident() {
        open("joko", "setir2468", "Driver")
        screen.waitFor("the driver home") { screen.shows("Siap menjalankan tugas") }
        screen.tap("Foto nota"); screen.tap("Tambah foto nota")
        // A blank 900 by 1600 PNG in the cache directory, handed back as a file URI.
        val photo = File(activity.cacheDir, "nota.png").apply { outputStream().use { Bitmap.createBitmap(900, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        screen.tap("Pilih foto")
        // Answers the intent the app just started, as if the user chose this file.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        screen.waitFor("the prepared photo") { screen.shows("1 / 1 foto") }
        screen.tap("Pilih foto")
        assertTrue(screen.shows("Maksimal 1 foto")) // the driver config allows one receipt photo
        screen.tap("OK")
        screen.type("Catatan", "SPBU Cikarang 150000")
        screen.tap("Kirim foto nota")
        screen.waitFor("the read receipt") { screen.shows("SPBU Cikarang") }
        // OK closes the read result, then the cancellation is confirmed.
        screen.tap("OK"); screen.tap("Batalkan nota"); screen.tap("Lanjutkan")
        screen.waitFor("the cancelled receipt") { screen.shows("Dibatalkan • tidak dihitung") }
        activity.onBackPressedDispatcher.onBackPressed()
        screen.waitFor("the driver home") { screen.shows("Lapor kecelakaan") }
        screen.tap("Lapor kecelakaan")
        choose("Tingkat kerusakan", "Ringan • Lecet atau penyok kecil")
        choose("Masih dapat melanjutkan?", "Ya, masih dapat melanjutkan")
        screen.type("Keterangan kejadian", "Spion kiri tergores di tol")
        // The fix is set before sending, and the stored incident must carry exactly this latitude,
        // with a delta of 0.0.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.3; longitude = 107.1; accuracy = 8f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        screen.tap("Kirim laporan kejadian"); screen.tap("Kirim")
        screen.waitFor("the incident list") { screen.shows("Spion kiri tergores di tol") && screen.shows("Masih dapat melanjutkan") }
        assertEquals(-6.3, server.driver.incidents.single().getDouble("lat"), 0.0)
    }

    @Test
    fun managerSeesPinsAPushedMoveAndATrail() {
        open("yanti", "pantau1357", "Lokasi langsung")
        screen.waitFor("the live socket") { screen.shows("Terhubung") }
        val map = views().filterIsInstance<TeamMapView>().single()
        // The maps are compared whole: every pin matches a server point by employee id and
        // coordinates, with none extra or missing.
        assertEquals(server.driver.points.associate { it.getLong("employee_id") to (it.getDouble("lat") to it.getDouble("lng")) }, map.pins.associate { it.id to (it.lat to it.lng) })
        // A second user logs in over HTTP to get the token the push needs.
        val token = post("/api/v1/auth/login", JSONObject().put("identity", "dewi").put("password", "melati1357").put("org", "7")).getString("token")
        post("/api/v1/tasks/101/location", JSONObject().put("lat", -6.27).put("lng", 107.16).put("accuracy", 6.0).put("captured_at", Instant.now().toString()).put("is_mock", false), token)
        // The push for task 101 must move pin 1002 to the posted coordinates without any tap on
        // this screen.
        screen.waitFor("the moved pin") { map.pins.any { it.id == 1002L && it.lat == -6.27 && it.lng == 107.16 } }
        screen.tap("Dewi Lestari")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // past the snapshot throttle
        screen.tap("Lihat jejak lokasi")
        screen.waitFor("the trail") { screen.shows("4 titik") }
        // A tapped phone notification opens its page and closes the live socket.
        controller.newIntent(Intent("id.fenrorel.app.NOTIFICATION_SETTINGS"))
        // Both must hold: the settings page is shown, and the server holds no open socket.
        screen.waitFor("the settings without the socket") { activity.current == "Pengaturan notifikasi" && server.driver.sockets.isEmpty() }
    }
}
