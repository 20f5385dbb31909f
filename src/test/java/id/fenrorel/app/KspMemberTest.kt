/*
 * Covers the cooperative member's services under Robolectric: balance and card, loan simulation
 * and application with collateral, notices that open loans, repayment from savings with a printed
 * receipt, mutations paged by cursor, applications and decisions, akad signing with OTP, e-KYC, a
 * virtual account, the shopping PIN, tier caps and the assistant. Most tests log in, open Koperasi
 * and wait for the "Sisa pokok Rp" text, then drive the UI. Each result is checked against the
 * server's ksp records or against StandInPrintManager's printed files.
 */
package id.fenrorel.app

import android.Manifest
import android.content.ClipboardManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import id.fenrorel.stubs.NotificationData
import id.fenrorel.stubs.Screen
import id.fenrorel.stubs.StandInKeyStore
import id.fenrorel.stubs.StandInPrintManager
import id.fenrorel.stubs.StandInServer
import id.fenrorel.stubs.ksp
import id.fenrorel.stubs.notifications
import java.awt.image.BufferedImage
import java.io.File
import java.time.Instant
import javax.imageio.ImageIO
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The cooperative's member services on the stand-in, each job reached from the Koperasi route. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInPrintManager::class])
class KspMemberTest : AppTest() {
    @Before
    fun start() = open()

    private fun koperasi() {
        logIn("budi", "rahasia123"); home()
        screen.tap("Layanan")
        screen.tap("Koperasi")
        koperasiHome()
    }

    private fun see(text: String) = screen.waitFor(text) { screen.shows(text) }

    /**
     * Waits for the Koperasi home screen; it is also used after "Saldo" to get back there.
     */
    private fun koperasiHome() = see("Sisa pokok Rp")

    private fun go(text: String) { see(text); screen.tap(text) }

    private fun pick(box: String, option: String) { screen.tap(box); screen.tap(option) }

    /**
     * Walks the view tree depth first, yielding each parent before its children.
     */
    private fun views(v: View): Sequence<View> = sequence { yield(v); if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i))) }

    @Test
    fun balanceAndMemberCard() {
        koperasi()
        assertTrue(screen.shows("Rp2.500.000,00") && screen.shows("Budi Santoso · KSP-3001"))
        screen.tap("Kartu")
        see("Tunjukkan QR ke kasir")
        assertTrue(screen.shows("KSP-3001"))
    }

    @Test
    fun simulatesAndAppliesWithCollateral() {
        koperasi()
        screen.tap("Pinjaman")
        go("Pinjaman Usaha")
        screen.type("Nominal rupiah bulat", "2400000")
        screen.tap("Hitung simulasi dari server")
        see("Total angsuran")
        // For 2400000 the server's total instalment is Rp2.688.000,00, which is 288.000 above the
        // principal.
        assertTrue(screen.shows("Rp2.688.000,00"))
        screen.type("Tujuan pinjaman", "Tambah stok warung")
        screen.tap("Tambah agunan")
        screen.tap("Kirim pengajuan")
        // Sending before choosing a collateral type is refused and names the first collateral.
        see("Agunan 1: pilih jenis agunan.")
        pick("Pilih…", "BPKB kendaraan")
        screen.type("Deskripsi", "BPKB motor 2019")
        screen.type("Nilai taksiran", "15000000")
        screen.tap("Kirim pengajuan")
        screen.tap("Konfirmasi")
        see("Agunan tersimpan: BPKB kendaraan · BPKB motor 2019")
        val loan = server.ksp.loans.last()
        assertEquals(2400000L, loan.getLong("principal"))
        val collateral = loan.getJSONArray("collaterals").getJSONObject(0)
        // The collateral's description and appraised value are compared together as one pair.
        assertEquals("BPKB motor 2019" to 15000000L, collateral.getString("uraian") to collateral.getLong("nilai_taksir"))
    }

    /** Opens the loan that the due-date notice points to. */
    private fun dueLoan() {
        screen.tap("Notifikasi transaksi")
        go("● Angsuran segera jatuh tempo")
        see("Tabel amortisasi")
    }

    @Test
    fun noticeOpensItsLoan() {
        koperasi()
        screen.tap("Notifikasi transaksi")
        see("● Pinjaman disetujui")
        go("● Angsuran segera jatuh tempo")
        see("Sisa pokok")
        // Before any repayment, this loan shows a remaining principal of Rp2.000.000,00.
        assertTrue(screen.shows("Rp2.000.000,00"))
    }

    @Test
    fun loanDetailRepaysFromSavings() {
        koperasi()
        dueLoan()
        assertTrue(screen.shows("Ke-1 · jatuh tempo") && screen.shows("Total pokok"))
        screen.type("Bayar rupiah bulat", "530000")
        pick("Pilih…", "Saldo anggota")
        screen.tap("Konfirmasi bayar")
        screen.tap("Konfirmasi")
        see("Dikonfirmasi server: paid")
        screen.tap("Buka struk PDF server")
        see("PDF server diterima")
        assertTrue("Angsuran pinjaman #9001: Rp530000 lewat saldo" in StandInPrintManager.printed.last().readText())
        screen.tap("Muat saldo & riwayat")
        // Paying 530000 from savings brings the principal from 2.000.000 down to 1.500.000.
        see("Sisa pokok Rp1.500.000,00")
        // The savings balance falls by the full payment: 2.500.000 − 530.000 = 1.970.000.
        assertTrue(screen.shows("Rp1.970.000,00"))
    }

    @Test
    fun mutationsList() {
        koperasi()
        screen.tap("Mutasi")
        see("Setoran · ")
        assertTrue(screen.shows("Angsuran ke-2") && screen.shows("Rp500.000,00"))
    }

    @Test
    fun mutationsPageByCursorAndRetryAFailedPage() {
        val member = server.ksp.mutations.first { it.getString("keterangan").contains("Angsuran ke-2") }.getLong("member_id")
        // Adds 24 more rows, each with its own amount (10000 to 10023) and its own number, so no
        // two rows match.
        repeat(24) { server.ksp.mutation(member, "setor", "sukarela", 10_000L + it, "Setoran harian ${it + 1}") }
        val rows = { screen.texts().filter { it.endsWith(" · berhasil") } }
        koperasi()
        screen.tap("Mutasi")
        see("Muat mutasi berikutnya")
        // The first page holds 20 rows.
        assertEquals(20, rows().size)
        val oldest = server.ksp.mutations.first { it.getString("keterangan") == "Angsuran ke-1" }
        // Removing "akun" from the oldest row makes the next page fail; the row is put back before
        // the retry.
        val akun = oldest.remove("akun")
        screen.tap("Muat mutasi berikutnya")
        see("VALIDATION_FAILED")
        oldest.put("akun", akun)
        screen.tap("Muat mutasi berikutnya")
        see("Angsuran ke-1")
        // Three seeded rows plus the 24 added make 27, and every row appears exactly once after
        // the retry.
        assertEquals(27, rows().toSet().size)
        assertEquals(27, rows().size)
    }

    @Test
    fun applicationsAndDecision() {
        koperasi()
        screen.tap("Status pengajuan")
        see("Pinjaman #9002 · 12 bulan")
        assertTrue(screen.shows("✓ Dana dicairkan") && screen.shows("Baca & tanda tangani akad #9002"))
        screen.tap("Saldo")
        koperasiHome()
        screen.tap("Notifikasi transaksi")
        go("● Pinjaman disetujui")
        see("SK-KSP/2026/0012")
        assertTrue(screen.shows("Rina Hapsari · Ketua"))
        screen.tap("Unduh SK (PDF)")
        see("PDF server diterima")
        assertTrue("SK SK-KSP/2026/0012" in StandInPrintManager.printed.last().readText())
    }


    @Test
    fun akadSignedWithOtpAndSignature() {
        koperasi()
        screen.tap("Status pengajuan")
        go("Baca & tanda tangani akad #9002")
        go("Kirim kode OTP")
        see("berlaku sampai")
        val otp = server.ksp.otp.getValue(9002)
        // Exactly one signature pad must be on screen.
        val pad = views(activity.window.decorView).filterIsInstance<KspTtdView>().single()
        // The pad must be laid out first, because the touch points are fractions of its width and
        // height.
        screen.waitFor("the signature pad laid out") { pad.width > 0 }
        // One diagonal stroke is drawn: down at 20%, a move to 50%, and up at 80% of the pad's
        // size.
        listOf(MotionEvent.ACTION_DOWN to .2f, MotionEvent.ACTION_MOVE to .5f, MotionEvent.ACTION_UP to .8f).forEach { (action, x) ->
            pad.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, pad.width * x, pad.height * x, 0))
        }
        // The single checkbox on the screen is checked directly.
        views(activity.window.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        // The wrong code adds one to each digit modulo 10, so every digit differs: for example,
        // 123990 becomes 234001.
        screen.type("Kode OTP 6 angka", otp.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        screen.tap("Tanda tangani akad")
        see("OTP_SALAH")
        screen.type("Kode OTP 6 angka", otp)
        screen.tap("Tanda tangani akad")
        see("Sidik dokumen (SHA-256)")
        assertTrue(server.ksp.loans.first { it.getLong("id") == 9002L }.has("signed_at"))
    }

    @Test
    fun ekycWithKtpAndSelfieFromTheCamera() {
        val frame = File.createTempFile("ksp-frame", ".png").apply { deleteOnExit() }
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) setRGB(x, x % 48, 0xC0FFEE) }, "png", frame)
        // This test sets the "fenrorel.camera.frames" property to the generated PNG before opening
        // e-KYC.
        System.setProperty("fenrorel.camera.frames", frame.path)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        koperasi()
        screen.tap("e-KYC")
        listOf("Foto KTP (kamera belakang)" to "Foto KTP diterima server.", "Selfie (kamera depan)" to "Selfie diterima server.").forEach { (button, done) ->
            go(button)
            see("Kamera siap")
            screen.tap("Ambil foto")
            see(done)
        }
        // The name field is filled from the KTP shot the server accepted.
        assertEquals("BUDI SANTOSO", screen.field("Nama sesuai KTP").text.toString())
        screen.type("NIK 16 angka", "3171011705900001")
        screen.type("Penghasilan per bulan", "6500000")
        screen.tap("Kirim untuk verifikasi")
        screen.tap("Kirim")
        see("Menunggu verifikasi pengurus")
    }

    @Test
    fun instalmentPaidThroughVirtualAccount() {
        koperasi()
        screen.tap("Lainnya")
        screen.tap("Layanan (sandbox)")
        see("Belum ada virtual account.")
        pick("Simpanan sukarela", "Angsuran pinjaman")
        screen.tap("Buat VA sandbox")
        see("Salin nomor VA BRI")
        screen.tap("Salin nomor VA BRI")
        val nomor = (activity.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(screen.shows(nomor))
        // The server credits 530000 to the copied number, which brings the principal down to
        // 1.500.000.
        server.ksp.vaMasuk(nomor, 530000)
        screen.tap("Saldo")
        koperasiHome()
        assertTrue(screen.shows("Sisa pokok Rp1.500.000,00"))
        screen.tap("Mutasi")
        see("Transfer masuk ke pinjaman #9001")
    }

    @Test
    fun companyNoticeOfADecisionOpensIt() {
        // Adds a "ksp.keputusan" notification for loan 9001 before login, so the list shows it
        // after the user logs in.
        server.notifications.items += NotificationData.Item(990, 7, 42, JSONObject().put("id", 990).put("kind", "ksp.keputusan").put("title", "Pinjaman disetujui")
            .put("body", "Pengajuan #9001 disetujui.").put("published_at", "${Instant.now()}").put("data", JSONObject().put("loan_id", 9001)))
        screen.allowPermissions()
        logIn("budi", "rahasia123"); home()
        screen.tap("Layanan")
        go("Notifikasi")
        go("Pinjaman disetujui")
        see("SK-KSP/2026/0012")
    }

    /**
     * Types the digits one at a time by tapping the key labelled with each digit.
     */
    private fun keys(digits: String) = digits.forEach { screen.tap("$it") }

    @Test
    fun shoppingPinSetThenWrongOldPinRefused() {
        koperasi()
        screen.tap("PIN belanja")
        see("Belum dibuat")
        // The 12 digits are the new PIN followed by its repeat.
        keys("480159480159")
        screen.tap("Buat PIN")
        see("PIN belanja berhasil dibuat.")
        // The 18 digits are the old PIN, the new PIN and its repeat; here the old PIN is wrong.
        keys("111111730264730264")
        screen.tap("Ubah PIN")
        see("PIN lama salah")
        keys("480159730264730264")
        screen.tap("Ubah PIN")
        see("PIN belanja berhasil diubah.")
    }

    @Test
    fun tierCapsTheLoanChoices() {
        koperasi()
        see("T2 · Perak")
        screen.tap("Pinjaman")
        see("tenor 3/6/12 bulan")
        screen.tap("Pinjaman Usaha")
        // The Perak tier caps the loan at Rp10.000.000,00 and 12 months.
        see("Tier Perak · plafon maks Rp10.000.000,00 · tenor maks 12 bulan")
    }

    @Test
    fun assistantOpensTheLoanSimulation() {
        koperasi()
        screen.type("Contoh: setor 50 ribu", "pinjam 2 juta 12 bulan")
        screen.tap("Lanjut")
        // The typed phrase is read as a simulation of Rp2000000 over 12 months, which must be
        // confirmed.
        see("Buka simulasi pinjaman Rp2000000 selama 12 bulan?")
        screen.tap("Ya, benar")
        go("Pinjaman Usaha")
        // After confirming, the loan form opens with 2000000 already in the amount field.
        assertEquals("2000000", screen.field("Nominal rupiah bulat").text.toString())
    }
}
