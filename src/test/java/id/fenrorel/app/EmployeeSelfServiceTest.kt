/*
 * Exercises the self-service screens: home cards, the attendance calendar, payslips and their PDF,
 * warning letters, the profile and the card numbers. Each test logs in with signIn() and opens an
 * entry with open(tab, entry). PdfDocument is shadowed by StandInPdfDocument, so the exported slip
 * can be read back as text. Results are read from screen texts, view content descriptions, a
 * registered content-resolver stream and the clipboard. One test checks that rotation, back and a
 * lifecycle round trip leave the user where they went.
 */
package id.fenrorel.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import id.fenrorel.stubs.Screen
import id.fenrorel.stubs.StandInKeyStore
import id.fenrorel.stubs.StandInPdfDocument
import id.fenrorel.stubs.StandInServer
import java.io.ByteArrayOutputStream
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Self-service on the stand-in: home, attendance calendar, payslips and their PDF, warning letters, profile, BPJS. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInPdfDocument::class])
class EmployeeSelfServiceTest : AppTest() {

    @Before
    fun start() {
        open()
        Screen(activity).allowPermissions()
    }

    private fun signIn(user: String = "budi", password: String = "rahasia123") { logIn(user, password); home() }

    private fun open(tab: String, entry: String) { screen.tap(tab); screen.tap(entry) }

    private fun views(v: View): Sequence<View> = sequence { yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i))) }

    @Test
    fun homeShowsTheLetterCardsPayAndTheWeek() {
        signIn()
        // The wait ends only when every card's text shows at the same time.
        val shown = listOf("1 TEGURAN / SP BERLAKU", "Baca SP1-701", "3/7 hari hadir • 21 menit terlambat", "SG-1001-A •", "Salin nomor Ketenagakerjaan")
        screen.waitFor("the home cards") { shown.all(screen::shows) }
    }

    @Test
    fun calendarMarksTheSeededDays() {
        signIn()
        open("Aktivitas", "Kehadiran")
        screen.waitFor("the month's days") { screen.shows("tanggal dimuat") }
        val today = activity.companyToday()
        // Each marked day's description reads as the ISO date, a comma and the label.
        val marks = views(activity.window.decorView).mapNotNull { it.contentDescription?.toString() }.toSet()
        // The index counts days ago: today and yesterday are on time, two days ago is late, and
        // three days ago is absent.
        listOf("Tepat waktu", "Tepat waktu", "Terlambat", "Tidak hadir").forEachIndexed { ago, label ->
            val day = today.minusDays(ago.toLong())
            // Only days in the current month are checked. On the 2nd, for example, the last two
            // labels fall in the previous month and are skipped.
            if (day.month == today.month) assertTrue("$day, $label" in marks)
        }
    }

    @Test
    fun payslipOpensAndItsPdfIsWritten() {
        signIn()
        open("Aktivitas", "Slip gaji")
        screen.waitFor("the month's slip") { screen.shows("Lihat slip & unduh PDF") }
        screen.tap("Lihat slip & unduh PDF")
        screen.waitFor("the slip") { screen.shows("GAJI BERSIH") }
        screen.tap("Unduh slip PDF  ↓")
        val target = Uri.parse("content://id.fenrorel.test/slip.pdf")
        // Registered before the result is delivered, so the app's write to this URI lands in the
        // buffer.
        val written = ByteArrayOutputStream().also { shadowOf(activity.contentResolver).registerOutputStream(target, it) }
        val picker = shadowOf(activity).nextStartedActivityForResult
        // The suggested file name carries the slip number.
        assertEquals("slip-gaji-SG-1001-A.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(target))
        screen.waitFor("the written PDF") { written.size() > 0 }
        val pdf = written.toString(Charsets.UTF_8.name())
        // The bytes begin with the PDF header and contain the slip number and two amounts written
        // with dotted thousands.
        assertTrue(pdf.startsWith("%PDF") && "SG-1001-A" in pdf && "6.500.000" in pdf && "5.750.000" in pdf)
    }

    @Test
    fun aPayslipStaysThroughATurnAndBackReturnsWhereItWasOpened() {
        signIn()
        screen.waitFor("the home card") { screen.shows("Lihat slip SG-1001-A") }
        screen.tap("Lihat slip SG-1001-A")
        screen.waitFor("the slip") { screen.shows("GAJI BERSIH") }
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        // The slip is still shown right after the rotation, without waiting for a reload.
        assertTrue(screen.shows("GAJI BERSIH"))
        activity.back()
        // Back from a slip opened on home returns home without finishing the activity.
        screen.waitFor("the home tab again") { screen.shows("Lihat slip SG-1001-A") && !activity.isFinishing }
        open("Aktivitas", "Slip gaji")
        screen.waitFor("the month's slip") { screen.shows("Lihat slip & unduh PDF") }
        screen.tap("Lihat slip & unduh PDF")
        screen.waitFor("the slip") { screen.shows("GAJI BERSIH") }
        activity.back()
        // When the slip was opened from the list, back returns to the list instead.
        screen.waitFor("the list again") { activity.current == "Slip gaji" && screen.shows("Lihat slip & unduh PDF") }
        screen.tap("Lihat slip & unduh PDF")
        screen.waitFor("the slip") { screen.shows("GAJI BERSIH") }
        // Coming back reads the slip again; Layanan tapped at once stays, whenever that read answers.
        controller.pause().stop().start().resume()
        screen.tap("Layanan")
        // 100 rounds of 20 ms give the slip's re-read about 2 s to answer. Its answer must not
        // pull the screen back from Layanan.
        repeat(100) { Thread.sleep(20); screen.idle() }
        assertTrue(activity.current == "Layanan" && !screen.shows("GAJI BERSIH"))
    }

    @Test
    fun lettersOpenTheSecondPageAndADetail() {
        signIn()
        open("Layanan", "Surat peringatan")
        screen.waitFor("the first page") { screen.shows("22 surat • halaman 1") }
        screen.tap("Berikutnya")
        screen.waitFor("the second page") { screen.shows("22 surat • halaman 2") }
        screen.tap("Lihat surat & dasar penerbitan")
        screen.waitFor("the letter") { screen.shows("Alasan penerbitan") && screen.shows("Tidak absen pulang") }
    }

    @Test
    fun ownProfileAndPhoto() {
        signIn()
        open("Akun", "Profil saya")
        screen.waitFor("the profile and photo") { screen.shows("EMP-1001") && screen.shows("Operasional") && activity.ownPhoto != null }
    }

    @Test
    fun bpjsNumberIsFilledShownAfterReloadAndCopied() {
        signIn()
        open("Layanan", "Kartu ID")
        screen.waitFor("the cards") { screen.shows("Isi nomor Kesehatan") }
        screen.tap("Isi nomor Kesehatan")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The first text field in the dialog takes the number.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText("1234567890123")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        screen.waitFor("the saved number") { screen.shows("Salin nomor Kesehatan") }
        screen.tap("Perbarui kartu")
        // The saved number is still shown after the card reloads from the server.
        screen.waitFor("the number after reload") { screen.shows("Salin nomor Kesehatan") }
        screen.tap("Salin nomor Kesehatan")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)
        // Copying puts exactly the entered number on the clipboard.
        assertEquals("1234567890123", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun noSlipsAndAnotherEmployeesSlipIsNotFound() {
        signIn("eko", "kenanga321")
        open("Aktivitas", "Slip gaji")
        screen.waitFor("the empty list") { screen.shows("Belum ada slip terbaca") }
        // Opens slip 501 directly, bypassing the empty list. The app answers with the unavailable
        // message and a retry.
        activity.showPayslip(501)
        screen.waitFor("the refusal") { screen.shows("Layanan ini belum tersedia") && screen.shows("Coba lagi") }
    }
}
