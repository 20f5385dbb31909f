/*
 * Exercises the task features through the UI against the test server. A manager creates a task for
 * two people over a schedule conflict and resizes it on the team timeline. A worker starts a task
 * and reports it with photos and a note, including across a process restart. Each test begins with
 * open() and signs in as a seeded user, then reads the server's task rows directly after UI
 * actions. Photo picks and camera shots are answered through Robolectric's activity shadow with a
 * generated PNG in the cache directory.
 */
package id.fenrorel.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import id.fenrorel.stubs.Screen
import id.fenrorel.stubs.StandInKeyStore
import id.fenrorel.stubs.StandInServer
import id.fenrorel.stubs.attendance
import id.fenrorel.stubs.tasks
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Tasks on the stand-in: a manager creates one through the conflict path and moves it; a worker starts and reports it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TasksTest : AppTest() {

    @Before
    fun start() {
        open()
    }

    /**
     * Signs in, goes home and opens the own-task list; tests that need a step between sign-in and
     * the list call logIn themselves.
     */
    private fun signIn(user: String, password: String) { logIn(user, password); home(); screen.tap("Layanan"); screen.tap("Tugas saya") }

    /**
     * Walks the view tree depth first, yielding each view before its children, so last() returns
     * the final match in tree order.
     */
    private fun views(v: View): Sequence<View> = sequence { yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i))) }

    /**
     * Throws NoSuchElementException when no row has the title, which fails the test.
     */
    private fun row(title: String) = server.tasks.rows.first { it.getString("title") == title }

    @Test
    fun managerCreatesOverAConflictAndMovesIt() {
        // Copies the second seeded task by round-tripping its JSON text, which leaves the original
        // unchanged. The copy gets its own id, title and a 21:50 to 22:00 slot, which is checked
        // at the end of this test.
        server.tasks.seeded += JSONObject(server.tasks.seeded[1].toString()).put("id", 104).put("title", "Kunci gudang").put("start_time", "21:50").put("end_time", "22:00")
        logIn("budi", "rahasia123"); home(); screen.tap("Layanan")
        // The own-task entry must already be listed in the services tab before the task list is
        // opened.
        assertTrue(screen.shows(OwnTaskEntry.CATALOG_OWN))
        screen.tap("Tugas saya")
        screen.waitFor("the day list") { screen.shows("Buat tugas") }
        screen.tap("Buat tugas")
        screen.waitFor("the create form") { screen.shows("Pilih penerima") }
        screen.type("Judul tugas", "Cek suhu gudang")
        screen.type("Jam mulai", "10:00"); screen.type("Jam selesai", "12:00")
        // Two recipients are picked, so one create yields two server rows, which are checked after
        // the drag.
        screen.tap("Pilih penerima"); screen.tap("Dewi Lestari · Operasional"); screen.tap("Eko Prasetyo · Gudang"); screen.tap("Pilih")
        screen.tap("Kirim tugas")
        // The server answers with a preview that names the clashing existing task; continuing then
        // offers a forced resend that creates the task anyway.
        screen.waitFor("the conflict preview") { screen.shows("Stok opname rak A") && screen.shows("bentrok") }
        screen.tap("Lanjutkan")
        screen.waitFor("the forced resend offer") { screen.shows("Kirim tetap") }
        screen.tap("Kirim tetap")
        screen.waitFor("the created task") { server.tasks.rows.any { it.getString("title") == "Cek suhu gudang" } && activity.tasks.page == "list" }
        screen.tap("Tim")
        screen.waitFor("the team timeline") { screen.shows("Cek suhu gudang") }
        // Eko's block, below Dewi's: two hours longer, it meets his truck unloading.
        val handle = views(activity.window.decorView).last { it.contentDescription?.startsWith("Ubah durasi Cek suhu gudang") == true }
        // One hour spans 64 dp on the timeline, and density turns that into pixels: at density 2,
        // an hour is 128 px and the two-hour drag below ends at 256 px.
        val hour = 64 * activity.resources.displayMetrics.density
        // A down event at x 0 and an up event two hours to the right, with no move events between
        // them, is enough to lengthen the block.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        handle.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 2 * hour, 0f, 0))
        screen.waitFor("the second conflict") { screen.shows("Kirim tetap") }
        screen.tap("Kirim tetap")
        // The filter runs once here; the wait re-reads fields on these same objects, so only
        // changes the server makes to these objects in place can satisfy it.
        val rows = server.tasks.rows.filter { it.getString("title") == "Cek suhu gudang" }
        // Only the second recipient's block moves: 12:00 plus two hours gives 14:00, while the
        // first recipient keeps 12:00.
        screen.waitFor("the moved end") { rows.map { it.getLong("employee_id") to it.getString("end_time") } == listOf(1002L to "12:00", 1008L to "14:00") }
        // A block that starts after 21:45 can't be made longer: its end stays at 22:00.
        val late = { views(activity.window.decorView).lastOrNull { it.contentDescription?.startsWith("Ubah durasi Kunci gudang") == true } }
        screen.waitFor("the redrawn timeline") { late() != null }
        late()!!.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        late()!!.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, hour, 0f, 0))
        // No wait is possible here, because the check is that nothing changes; idling lets any
        // request finish before the row is read.
        screen.idle()
        assertEquals("22:00", row("Kunci gudang").getString("end_time"))
    }

    private fun startReport() {
        // The check-in is stamped today in the Jakarta zone, and 08:05 local time is converted to
        // an instant, so the list shows it as Masuk 08:05.
        val today = LocalDate.now(ZoneId.of("Asia/Jakarta"))
        server.attendance.checks += JSONObject().put("id", 1).put("user", 48).put("type", "in").put("work_date", "$today")
            .put("at_utc", "${today.atTime(8, 5).atZone(ZoneId.of("Asia/Jakarta")).toInstant()}")
        signIn("eko", "kenanga321")
        screen.waitFor("the own list with the day's attendance") { screen.shows("Bongkar muat truk") && screen.shows("Masuk 08:05 · Terlambat") }
        screen.tap("Bongkar muat truk")
        screen.waitFor("the detail") { screen.shows("Mulai tugas") }
        screen.tap("Mulai tugas")
        screen.waitFor("the started task") { screen.shows("Laporkan selesai") }
    }

    /**
     * Each call writes a new 1600×1200 PNG to the same cache file name, overwriting the previous
     * one.
     */
    private fun photo() = File(activity.cacheDir, "rak-a.png").apply { outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }

    private fun pickPhoto() {
        screen.tap("Pilih foto")
        // Answers the picker the app just launched with a file URI to the PNG, as the system
        // picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo())))
        screen.waitFor("the prepared photo") { screen.shows("1 / 5 foto") }
    }

    @Test
    fun workerStartsAndReportsWithAPhoto() {
        startReport()
        screen.tap("Laporkan selesai")
        // Reporting without a photo is refused with a dialog; OK dismisses it before a photo is
        // added.
        screen.waitFor("the photo rule") { screen.shows("Tambahkan minimal satu foto.") }
        screen.tap("OK")
        pickPhoto()
        screen.tap("Laporkan selesai")
        screen.waitFor("the report") { row("Bongkar muat truk").getString("status") == "done" }
        assertEquals(1, row("Bongkar muat truk").getInt("photos"))
    }

    @Test
    fun aReportWithTwoPhotosAndANoteOutlivesItsProcess() {
        startReport()
        pickPhoto()
        screen.type("Catatan laporan", "Truk kedua datang terlambat")
        screen.tap("Ambil foto")
        // The camera intent is answered with the PNG's bytes, which gives the report its second
        // photo.
        shoot(shadowOf(activity).nextStartedActivityForResult.intent, photo().readBytes())
        newProcess()
        // The restarted app must restore both photos and the note from the saved draft, and 2 / 5
        // shows that both photos were kept.
        screen.waitFor("the restored report") { screen.shows("2 / 5 foto") }
        screen.tap("Laporkan selesai")
        screen.waitFor("the report") { row("Bongkar muat truk").getString("status") == "done" }
        assertEquals(2, row("Bongkar muat truk").getInt("photos"))
        assertEquals("Truk kedua datang terlambat", row("Bongkar muat truk").getString("report_note"))
    }

    @Test
    fun anOwnTaskTheServerWillNotCancelStaysOpen() {
        // Marking the seeded task as the user's own and editable makes the detail offer the cancel
        // action.
        server.tasks.seeded.first { it.getString("title") == "Bongkar muat truk" }.put("buatan_sendiri", true).put("bisa_ubah_sendiri", true)
        signIn("eko", "kenanga321")
        screen.waitFor("the own list") { screen.shows("Bongkar muat truk") }
        screen.tap("Bongkar muat truk")
        screen.waitFor("the own task") { screen.shows("Batalkan tugas") }
        // The server row changes only after the detail is drawn, so the app still offers cancel
        // while the server now refuses it.
        row("Bongkar muat truk").put("buatan_sendiri", false)
        screen.tap("Batalkan tugas")
        screen.tap("Batalkan")
        screen.waitFor("the refusal") { screen.shows(OwnTaskContract.NOT_OWN) }
        assertFalse(screen.shows("Tugas dibatalkan"))
        // After the refusal, the task keeps its earlier status and no success message appears.
        assertEquals("seen", row("Bongkar muat truk").getString("status"))
    }

    @Test
    fun aProLeadReadsTheTeamsMonthAndPerformance() {
        signIn("yanti", "pantau1357")
        screen.waitFor("the tabs") { screen.shows("Tim") }
        screen.tap("Tim")
        screen.waitFor("the Pro menu") { screen.shows("Kinerja tim") }
        screen.tap("Kalender")
        // The month view sums tasks and finished ones; for this lead, none are finished.
        screen.waitFor("the month") { screen.shows("tugas · 0 selesai") }
        // Going through the services tab again reopens the task screen on its default page, then
        // Tim brings back the Pro menu.
        screen.tap("Layanan"); screen.tap("Tugas saya"); screen.tap("Tim")
        screen.tap("Kinerja tim")
        screen.waitFor("the performance") { screen.shows("0/1 selesai") }
    }

    @Test
    fun aDraftOfAnotherUserIsNotRestored() {
        logIn("eko", "kenanga321"); home()
        // A draft keyed to user 42 is written while eko is signed in; after a new process and a
        // return home, the store must hold no draft.
        activity.store.bioDraft = BioDraft(activity.companyId(), 42, BioDraft.TASK, 102, note = "Laporan Budi", savedAt = System.currentTimeMillis())
        newProcess()
        home()
        assertNull(activity.store.bioDraft)
    }
}
