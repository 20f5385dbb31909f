/*
 * Covers the KSP collector under Robolectric: tunai recorded offline and synced, an overpayment
 * refused, a visit check-in with GPS, a scored loan survey, and a document photo read into a form.
 * Before each test, setup writes a small PNG frame for the camera, opens the app, allows
 * permissions, logs in as the collector, and opens Koperasi. StandInPrintManager keeps each
 * printed file, so the tests can read the PDF the app printed.
 */
package id.fenrorel.app

import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.SystemClock
import androidx.camera.lifecycle.ProcessCameraProvider
import id.fenrorel.stubs.StandInPrintManager
import id.fenrorel.stubs.ksp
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The KSP collector's package, offline cash queue and sync, receipt, visit, survey, document reading and member search. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInPrintManager::class])
class KspCollectorTest : AppTest() {
    @Before
    fun start() {
        val frame = File.createTempFile("ksp-doc", ".png").apply { deleteOnExit() }
        // Colours pixel (x, x % 48) for each x from 0 to 63, so the line wraps: x=50 lands on y=2.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) setRGB(x, x % 48, 0xC0FFEE) }, "png", frame)
        System.setProperty(ProcessCameraProvider.PROPERTY, frame.path)
        open()
        screen.allowPermissions()
        logIn("wawan", "tagih2468")
        home()
        screen.tap("Layanan")
        screen.tap("Koperasi")
        see("Paket tugas terbaru dari server")
    }

    /**
     * Waits until the text shows, naming the text in any failure message.
     */
    private fun see(text: String) = screen.waitFor(text) { screen.shows(text) }

    /**
     * Waits for the text before tapping it, so a tap never lands before the screen has loaded.
     */
    private fun go(text: String) { see(text); screen.tap(text) }

    private fun pick(box: String, option: String) { screen.tap(box); screen.tap(option) }

    /** Records [amount] for the task of [member], with [note], up to the queue page. */
    private fun deposit(member: String, amount: String, note: String = "") {
        go(member)
        screen.type("Nominal", amount)
        screen.type("Catatan (boleh kosong)", note)
        screen.tap("Simpan tunai offline")
        go("Simpan")
        // The deposit is done only once the queue page shows "Menunggu".
        see("Menunggu")
    }

    /**
     * Opens the camera and takes one shot; the caller waits for the screen to show the result.
     */
    private fun photo(button: String) {
        go(button)
        see("Kamera siap")
        screen.tap("Ambil foto")
    }

    @Test
    fun paymentsRecordedOfflineAreSyncedOnceWhenTheNetworkReturnsAndPrinted() {
        // The first member's task shows Rp212.000,00, and the first deposit below pays exactly
        // that amount.
        assertTrue(screen.shows("Rp212.000,00") && screen.shows("Ahmad Yani"))
        val connectivity = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        // Both sides are cut before any deposit, so every record waits in the phone's queue.
        server.ksp.cut = true
        connectivity.setDefaultNetworkActive(false)
        deposit("Siti Aminah", "212.000")
        screen.tap("Kolektor")
        see("Mode OFFLINE")
        deposit("Ahmad Yani", "100000", "Titip lewat istri")
        // Two deposits are queued, and none of them has reached the server yet.
        see("Menunggu 2")
        assertTrue(server.ksp.payments.isEmpty())
        server.ksp.cut = false
        connectivity.setDefaultNetworkActive(true)
        // Each registered network callback is told directly that the network is back, which starts
        // the sync.
        connectivity.networkCallbacks.forEach { it.onAvailable(activity.getSystemService(ConnectivityManager::class.java).activeNetwork!!) }
        see("Catatan/foto: terkirim")
        // Two distinct client_id values across two payments mean each queued record was sent only
        // once.
        assertEquals(2, server.ksp.payments.map { it.getString("client_id") }.toSet().size)
        assertEquals(2, server.ksp.payments.size)
        // The note typed on the second deposit travels in its lampiran object.
        assertEquals("Titip lewat istri", server.ksp.payments[1].getJSONObject("lampiran").getString("note"))
        val receipt = server.ksp.payments[0].getLong("receipt_id")
        go("PDF server #$receipt")
        see("PDF server diterima")
        val printed = StandInPrintManager.printed.last().readText()
        // The printed file must begin with a PDF header and contain the receipt number and the
        // member line.
        assertTrue(printed.startsWith("%PDF-") && "Struk #$receipt" in printed && "Anggota Siti Aminah KSP-3002" in printed)
        screen.tap("Kolektor")
        see("Paket tugas terbaru dari server")
        // After the sync, the 212.000 payment brings the first task's balance to Rp0,00.
        assertTrue(screen.shows("Rp0,00"))
    }

    @Test
    fun aPaymentAboveWhatIsOwedIsRefusedAndKept() {
        // 5.000.000 is more than the task owes, so the server refuses it.
        deposit("Siti Aminah", "5.000.000")
        screen.tap("Sinkronkan maksimal 100 catatan")
        see("DITOLAK: Nominal melebihi sisa tagihan.")
        // The refused record is kept for a resend under the same key, and no payment is stored.
        assertTrue(server.ksp.payments.isEmpty() && screen.shows("Kirim ulang (kunci sama)"))
    }

    @Test
    fun memberFoundByNameIsCheckedInWithGps() {
        go("Check-in kunjungan")
        screen.type("Nama / no anggota / NIK / HP", "siti")
        see("KSP-3002 · Bekasi Timur")
        screen.tap("Siti Aminah")
        see("Mencari lokasi")
        // The fix is fed directly, once the screen shows it is looking for a location.
        shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.2383; longitude = 107.0003; accuracy = 12f; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // The location is shown with six decimals and its accuracy in metres (±12 m).
        see("Lokasi: -6.238300, 107.000300 (±12 m)")
        pick("Pilih…", "Janji bayar")
        screen.tap("Simpan check-in")
        go("Ya, benar")
        see("Terkirim")
        val visit = server.ksp.visits.single()
        assertEquals("janji", visit.getString("hasil"))
        // The stored latitude must match the fix to within 1e-9.
        assertEquals(-6.2383, visit.getDouble("lat"), 1e-9)
    }

    @Test
    fun loanSurveyWithAPhotoIsScoredAndSent() {
        go("Survei pinjaman")
        go("Ahmad Yani")
        see("Foto rumah")
        pick("Pilih…", "Layak")
        pick("Pilih…", "Baik")
        screen.type("Penghasilan per bulan", "6.000.000")
        screen.type("Pengeluaran per bulan", "3.500.000")
        // The remainder is income minus expenses: 6.000.000 − 3.500.000 = 2.500.000.
        assertTrue(screen.shows("Sisa per bulan: Rp2.500.000,00"))
        photo("Foto rumah")
        see("Foto terlampir: 1")
        screen.tap("Simpan draf")
        see("Draf survei tersimpan.")
        screen.tap("Minta saran AI")
        see("Saran otomatis: Layak")
        screen.tap("Selesai & kirim survei")
        go("Ya, benar")
        see("Survei selesai dan terkirim.")
        val survey = server.ksp.surveys.getValue(9004)
        assertEquals("selesai", survey.getString("status"))
        // The server keeps that same remainder, 2500000, in sisa_bulan for survey 9004.
        assertEquals(2500000L, survey.getLong("sisa_bulan"))
        assertEquals("rumah", survey.getJSONArray("foto").getJSONObject(0).getString("jenis"))
    }

    @Test
    fun documentPhotoFillsTheForm() {
        go("Foto dokumen → isi otomatis")
        photo("Foto KTP")
        // The frame is read as a KTP at full confidence, and the name and NIK fields are filled
        // from it.
        see("KTP terbaca (yakin 100%)")
        assertEquals("SITI AMINAH", screen.field("Nama").text.toString())
        assertEquals("3275014402850003", screen.field("NIK").text.toString())
        assertTrue(screen.shows("diisi otomatis — periksa"))
    }
}
