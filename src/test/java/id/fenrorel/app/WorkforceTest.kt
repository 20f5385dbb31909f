/*
 * Walks a manager through the workforce forms and checks each result where the company sees it.
 * The forms cover leave, overtime with attachments, adding an employee, shifts, roster assignments
 * and duty places. Results are checked on the company board, the recap or the finance summary.
 * Every test signs in as the same manager and moves by tapping the services tab and then a route.
 * Fields are found as the first text view after their caption in the view tree. Pickers and date
 * sheets are answered inside Robolectric's latest dialog. Each submit ends in confirm(), which
 * presses the dialog's positive button and waits for the server's answer.
 */
package id.fenrorel.app

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.fenrorel.stubs.Screen
import id.fenrorel.stubs.StandInKeyStore
import id.fenrorel.stubs.StandInServer
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The manager's jobs: leave, overtime with photos, people, shifts, the roster, the company board and recap, finance. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // photos are decoded as on the phone
class WorkforceTest : AppTest() {

    /**
     * Signs in through the login form and waits until the home tab shows and access has been
     * attempted, so later screens do not race that step.
     */
    @Before
    fun start() {
        open()
        screen.waitFor("the login page") { screen.shows("Kata sandi") }
        screen.type("Nama pengguna", "kusuma")
        screen.type("Kata sandi", "kelola2468")
        screen.tap("Masuk")
        screen.waitFor("the home tab") { activity.current == "Beranda" && activity.accessAttempted }
    }

    /**
     * Waits until the text is on screen, using the text itself as the wait's label.
     */
    private fun sees(text: String) = screen.waitFor(text) { screen.shows(text) }

    /**
     * Always starts from the services tab, so it works from any screen; the no-argument open() in
     * start() is the inherited one.
     */
    private fun open(route: String, shown: String) {
        screen.tap("Layanan"); screen.tap(route); sees(shown)
    }

    /**
     * Depth first, parent before children, so a caption comes before the fields drawn after it.
     */
    private fun views(v: View): Sequence<View> = sequence {
        yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    /** The input or picker that a form shows under its caption. */
    private fun under(caption: String): TextView =
        views(activity.window.decorView).dropWhile { !(it is TextView && it.text.toString() == caption) }.drop(1).filterIsInstance<TextView>().first()

    /**
     * The cast fails if the view under the caption is a picker rather than a text input.
     */
    private fun fill(caption: String, value: String) = (under(caption) as EditText).setText(value)

    private fun tapIn(dialog: Dialog, text: String) {
        // Takes the last matching label in the dialog, then climbs through its parents to the
        // first one that has a click listener, because the label itself may not carry the
        // listener; the !! fails if no parent has one.
        var v: View? = views(dialog.window!!.decorView).last { it is TextView && it.text.toString().trim() == text }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick(); screen.idle()
    }

    /**
     * Opens the picker under the caption, then taps the option in whichever dialog opened last.
     */
    private fun choose(caption: String, option: String) {
        under(caption).performClick(); screen.idle()
        tapIn(ShadowDialog.getLatestDialog(), option)
    }

    /** Confirms the latest dialog and waits for the server's answer. */
    private fun confirm(answer: String) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The as? cast lets polling go on while the latest dialog is not an AlertDialog; the wait
        // passes once any text in that dialog equals the answer exactly.
        screen.waitFor(answer) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { d -> views(d.window!!.decorView).any { it is TextView && it.text.toString() == answer } } == true }
        // Dismissing the answer dialog returns to the screen behind it for the next step.
        ShadowDialog.getLatestDialog().dismiss()
    }

    @Test
    fun leaveRequestShowsOnTheCompanyBoard() {
        open("Cuti saya", "Jenis cuti")
        choose("Jenis cuti", "Cuti tahunan")
        under("Tanggal cuti").performClick(); screen.idle()
        val sheet = ShadowDialog.getLatestDialog()
        // Today's day number is tapped twice, once for each end of the sheet's range, which gives
        // a leave of one day.
        repeat(2) { tapIn(sheet, activity.companyToday().dayOfMonth.toString()) }
        tapIn(sheet, "Gunakan tanggal")
        fill("Alasan", "Acara keluarga")
        screen.tap("Tinjau pengajuan")
        confirm("Diterima server")
        open("Kehadiran perusahaan", "Rina Kusuma")
        sees("Status: Cuti diajukan")
    }

    @Test
    fun overtimeCarriesAPhotoAndADeletedOneIsGone() {
        open("Lembur saya", "Pilih foto")
        fill("Tanggal kerja", activity.companyToday().toString()); fill("Mulai", "18:00"); fill("Selesai", "20:30")
        fill("Alasan", "Stok opname akhir bulan")
        // A small 40×30 RGB PNG is written with ImageIO and reused for both picks.
        val png = File.createTempFile("foto", ".png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        repeat(2) { i ->
            screen.tap("Pilih foto")
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            // Counting the ready labels makes the i-th pick wait for exactly i + 1 of them, not
            // just any one.
            screen.waitFor("photo ${i + 1} uploaded") { screen.texts().count { it == "Foto siap dikirim" } == i + 1 }
        }
        screen.tap("Rekam video")
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.action)
        // A cancelled video capture must add no attachment, so the count below holds only photos.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        // Removes one of the two photos, so the confirmation must report one photo and no video.
        screen.tap("Hapus foto")
        screen.waitFor("one photo left") { screen.shows("1 lampiran") }
        screen.tap("Tinjau pengajuan")
        confirm("Pengajuan dengan 1 lampiran (1 foto, 0 video) diterima server.")
        open("Lembur saya", "Menunggu atasan • 1 foto")
        sees("18:00–20:30")
        sees("Lihat foto: lembur_")
    }

    @Test
    fun addsAPersonAfterTheFormAsksForTheName() {
        open("Karyawan", "Budi Santoso")
        screen.tap("Tambah karyawan")
        // Submitting the empty form must first show the required-fields message.
        screen.tap("Tinjau dan simpan")
        sees("Nama, jenis kelamin dan status wajib dipilih.")
        fill("Nama", "Agus Pratama"); fill("Departemen", "Gudang"); fill("Tanggal mulai bekerja", "2024-02-01")
        choose("Jenis kelamin", "Laki-laki")
        screen.tap("Tinjau dan simpan")
        confirm("Diterima server")
        sees("Agus Pratama")
    }

    @Test
    fun savedShiftIsListedAndAssignedOnTheRoster() {
        // The seeded morning shift must be listed before a new shift is added.
        open("Shift kerja", "Pagi • 08:00–16:00")
        screen.tap("Tambah shift")
        fill("Nama shift", "Sore"); fill("Kode", "S"); fill("Mulai", "14:00"); fill("Selesai", "22:00"); fill("Istirahat (menit)", "45")
        // A day shift marked as ending the next day would run over 24 hours.
        val overnight = views(activity.window.decorView).filterIsInstance<CheckBox>().first { it.text.toString() == "Selesai pada hari berikutnya" }
        // With the next-day box checked, a 14:00 to 22:00 shift is refused when the form is
        // reviewed.
        overnight.isChecked = true; screen.tap("Tinjau dan simpan")
        sees("Jam selesai/istirahat tidak sesuai. Periksa pilihan lintas hari.")
        // Setting the state directly rather than tapping changes only the checkbox, and the same
        // form is then resubmitted.
        overnight.isChecked = false
        screen.tap("Tinjau dan simpan")
        confirm("Diterima server")
        sees("Sore • 14:00–22:00")
        // The saved shift is then assigned to Rina for today on the roster and must show on the
        // board.
        assign("Shift kerja") { choose("Shift (untuk hari kerja)", "Sore • 14:00–22:00") }
        open("Kehadiran perusahaan", "Rina Kusuma")
        sees("Shift: Sore")
    }

    /** Plans today for Rina on the roster (today's week opens with today picked). */
    private fun assign(kind: String, more: () -> Unit = {}) {
        // Each call reopens the roster, picks Rina and the kind, runs more for extra fields, then
        // confirms.
        open("Atur jadwal", "Penugasan")
        choose("Karyawan", "Rina Kusuma • K-1003 • SDM")
        choose("Penugasan", kind)
        more()
        screen.tap("Tinjau penugasan")
        confirm("Diterima server")
        // The review button showing again means the roster form is back and ready for reuse.
        sees("Tinjau penugasan")
    }

    @Test
    fun rosterPlansADayOffAndADutyPlace() {
        assign("Libur")
        // After the day off, the same roster form is reused to set the duty place.
        choose("Karyawan", "Rina Kusuma • K-1003 • SDM")
        screen.tap("Atur tempat masuk & pulang")
        choose("Aturan lokasi", "Dinas luar pada titik tertentu")
        fill("Nama tempat masuk", "Gudang Cikarang"); fill("Latitude masuk", "-6.28"); fill("Longitude masuk", "107.15"); fill("Radius masuk (meter)", "10")
        screen.tap("Tinjau tempat kerja")
        // A 10 m radius is refused because the message requires at least 30 m; the 80 m entry
        // below passes.
        sees("Lengkapi nama, koordinat sah dan radius minimal 30 m.")
        fill("Radius masuk (meter)", "80")
        screen.tap("Tinjau tempat kerja")
        confirm("Diterima server")
        sees("Tinjau penugasan")
        open("Kehadiran perusahaan", "Rina Kusuma")
        sees("Status: Libur")
    }

    @Test
    fun boardAndRecapCountTheDaysAtWork() {
        open("Kehadiran perusahaan", "Budi Santoso")
        sees("Masuk: 07:52")
        sees("Status: Terlambat")
        open("Rekap kehadiran", "Dewi Lestari")
        // The recap must show both an on-time row and a late row, each as its own line.
        sees("Hadir 1 • Telat 0 • Tidak hadir 0")
        sees("Hadir 0 • Telat 1 • Tidak hadir 0")
    }

    @Test
    fun financeSummaryAddsUpTheBooks() {
        open("Ringkasan keuangan", "Pemasukan")
        // Each figure is awaited in turn, written with dots as thousands separators.
        listOf("50.750.000", "31.750.000", "5.000.000", "19.000.000").forEach(::sees)
    }
}
