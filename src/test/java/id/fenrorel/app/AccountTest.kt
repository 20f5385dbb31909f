/*
 * Drives MainActivity through the account flows with the Screen helper against the local test
 * server, and checks both what the screen shows and what the server's data holds afterwards. The
 * Robolectric controller models the phone's lifecycle. pause and stop followed by start or restart
 * mean leaving the app and coming back. destroy followed by open() is a cold start. A saved Bundle
 * handed to a new controller means the process was ended. The app lock tests share lockTurnedOn(),
 * which must run first so a fingerprint is available and the lock is on.
 */
package id.fenrorel.app

import android.Manifest
import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.os.Bundle
import android.view.View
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

/** The account jobs: activation, app lock, temporary password, company switch, permissions, onboarding. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {

    @Before
    fun start() {
        // No permissions are granted here, so the first-start permission page is still there for
        // the test that checks it.
        open()
    }

    @Test
    fun temporaryPasswordIsChangedBeforeAnythingElse() {
        // tono's password on the test server is temporary, so login leads straight to the password
        // change route.
        logIn("tono", "sementara1")
        screen.waitFor("the password page") { activity.current == PasswordChange.ROUTE }
        screen.type("Kata sandi sekarang", "sementara1")
        screen.type("Kata sandi baru", "tonobaru99")
        // A confirmation that differs from the new password is rejected first; then only the
        // confirmation is retyped.
        screen.type("Ulangi kata sandi baru", "tonobaru98")
        screen.tap("Simpan kata sandi baru")
        assertTrue(screen.shows("Konfirmasi tidak sama."))
        screen.type("Ulangi kata sandi baru", "tonobaru99")
        screen.tap("Simpan kata sandi baru")
        home()
        assertTrue(activity.modulesReady())
        // The new password must have reached the server's user record, not just passed the check
        // on the phone.
        assertEquals("tonobaru99", server.data.users.first { it.username == "tono" }.password)
    }

    @Test
    fun aUserOfTwoCompaniesSwitchesToTheOther() {
        // dewi belongs to two companies, so one is picked through the search before logging in.
        screen.tap("Pilih perusahaan")
        screen.type("Nama atau kode perusahaan", "contoh")
        screen.waitFor("the search result") { screen.shows("PT Contoh Sejahtera") }
        screen.tap("PT Contoh Sejahtera")
        logIn("dewi", "melati1357")
        home()
        screen.tap("Akun")
        screen.waitFor("the company entry") { screen.shows("Ganti organisasi") }
        // Switching needs no new login: after the other company is picked, the home tab comes back
        // directly.
        screen.tap("Ganti organisasi")
        screen.tap("CV Maju Bersama")
        home()
        // 8 is the id AppStartTest also expects for CV Maju Bersama.
        assertEquals(8L, activity.companyId())
        assertTrue(screen.shows("CV Maju Bersama"))
    }

    @Test
    fun anActivationLinkSetsThePasswordThatThenLogsIn() {
        screen.waitFor("the login page") { screen.shows("Aktifkan akun") }
        screen.tap("Aktifkan akun")
        // The activation token is read from the server's data for wati and pasted in as a full
        // reset link.
        val token = server.data.users.first { it.username == "wati" }.activation
        screen.type("Tautan aktivasi", "${server.baseUrl}/atur-ulang-sandi?t=$token")
        screen.tap("Buka")
        screen.waitFor("the activation page") { screen.shows("Akun wati") }
        screen.type("Kata sandi baru", "watiaman77")
        screen.type("Ulangi kata sandi baru", "watiaman78")
        screen.tap("Simpan kata sandi")
        assertTrue(screen.shows("Dua isian kata sandi tidak sama."))
        screen.type("Ulangi kata sandi baru", "watiaman77")
        screen.tap("Simpan kata sandi")
        screen.waitFor("the account to be active") { screen.shows("Akun aktif") }
        screen.tap("OK")
        // After activation the login page is prefilled with the activated username, so only the
        // password is typed.
        assertEquals("wati", activity.loginIdentity)
        screen.type("Kata sandi", "watiaman77")
        screen.tap("Masuk")
        home()
    }

    /** Budi logs in on a phone with a fingerprint and turns the app lock on. */
    private fun lockTurnedOn() {
        // Without a device that can authenticate, the lock offer would not appear.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        logIn("budi", "rahasia123")
        home()
        screen.waitFor("the lock offer") { screen.shows("Kunci aplikasi") }
        screen.tap("Aktifkan")
    }

    @Test
    fun theAppLocksAndTheFingerprintOpensIt() {
        lockTurnedOn()
        screen.tap("Layanan")
        screen.tap("Live chat")
        screen.waitFor("the threads") { screen.shows("Agus Pratama") }
        screen.tap("Agus Pratama")
        screen.waitFor("the thread") { screen.shows("Kirim balasan") }
        screen.type("Balasan agen", "Dikirim saat terkunci")
        screen.tap("Kirim balasan")
        // Taken before leaving the app, so the test can check afterwards that the send
        // confirmation is no longer showing.
        val confirmation = ShadowDialog.getLatestDialog()
        // Leaving the app and coming back is what locks it.
        controller.pause().stop().start().resume()
        assertTrue(activity.gate.locked)
        assertTrue(screen.shows("Aplikasi terkunci"))
        // Neither the thread nor the dialog may show through the lock.
        assertFalse(screen.shows("Kirim balasan") || confirmation.isShowing)
        screen.tap("Buka dengan sidik jari")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        screen.idle()
        assertFalse(activity.gate.locked)
        // Unlocking returns to the thread list rather than to the open thread.
        screen.waitFor("the threads") { screen.shows("Agus Pratama") }
        screen.tap("Agus Pratama")
        screen.waitFor("the thread again, with no reply sent") { screen.shows("Kirim balasan") }
        // A reply that was waiting on an unanswered confirmation must not have been sent.
        assertFalse(screen.shows("Dikirim saat terkunci"))
    }

    @Test
    fun aRememberedSessionStartsLockedUntilTheFingerprintOpensIt() {
        lockTurnedOn()
        // Ends the activity; the next open() is a cold start with the remembered session.
        controller.pause().stop().destroy()
        open()
        screen.waitFor("the lock") { screen.shows("Aplikasi terkunci") }
        screen.tap("Buka dengan sidik jari")
        // A failed attempt keeps the lock; only the later success lifts it.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        screen.idle()
        assertTrue(activity.gate.locked)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        home()
        assertFalse(activity.gate.locked)
        assertTrue(screen.shows("Kebutuhan Anda"))
    }

    @Test
    fun theAppsOwnPickerAndCameraDoNotLockButTheLauncherDoes() {
        lockTurnedOn()
        screen.tap("Layanan")
        screen.tap("Lembur saya")
        screen.waitFor("the overtime form") { screen.shows("Pilih foto") }
        screen.tap("Pilih foto")
        // The activity the app started for the photo picker; its result is delivered below.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // While the picker is in front the activity stops and restarts, and coming back with its
        // result must not count as leaving the app.
        controller.pause().stop().restart()
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        controller.resume()
        assertFalse(activity.gate.locked)
        // The phone ends the app while the camera is open: the camera returns to a new activity made from the saved state.
        screen.tap("Ambil foto")
        val camera = shadowOf(activity).nextStartedActivityForResult
        // The state saved while stopping is what the new activity gets after the process ends.
        val saved = Bundle().also { controller.pause().stop().saveInstanceState(it).destroy() }
        controller = Robolectric.buildActivity(MainActivity::class.java).create(saved)
        // The result reaches the new activity before it starts, as it does after a real process
        // death.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_CANCELED, null)
        controller.start().postCreate(saved).resume()
        home()
        assertFalse(activity.gate.locked)
        // An ordinary leave and return with no pending result still locks the app.
        controller.pause().stop().restart().resume()
        assertTrue(screen.shows("Aplikasi terkunci"))
    }

    @Test
    fun permissionsAreAskedOnceAtTheFirstStart() {
        screen.waitFor("the permission page") { screen.shows("Izinkan akses yang diperlukan") }
        screen.tap("Izinkan akses yang diperlukan")
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        // Robolectric records the permission request as a started activity, and CAMERA must be
        // among the names it asks for.
        assertTrue(asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.contains(Manifest.permission.CAMERA))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS)
        // A pause and resume lets the activity see the new grants.
        controller.pause().resume()
        screen.tap("Masuk aplikasi")
        assertFalse(activity.permissionSetup.active)
        controller.pause().stop().destroy()
        // After a cold start the permission page must not come back.
        open()
        screen.idle()
        assertFalse(activity.permissionSetup.active)
    }

    @Test
    fun onboardingSavesAndTheNextSyncNoLongerAsks() {
        logIn("andi", "baru12345")
        screen.waitFor("the onboarding page") { activity.current == MainActivity.ONBOARDING }
        // A short NIK is refused with a message; then the valid 16-digit NIK and the phone number
        // are saved.
        screen.type("NIK", "123")
        screen.tap("Simpan data diri")
        assertTrue(screen.shows("NIK harus 16 digit."))
        screen.type("NIK", "3201234567890123")
        screen.type("Nomor telepon", "081234567890")
        screen.tap("Simpan data diri")
        home()
        assertFalse(activity.onboardingRequired)
        // The bottom navigation shows again once onboarding is done.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bottomNav).visibility)
        screen.tap("Akun"); screen.tap("Profil saya")
        // The phone number comes back from the server on the profile page.
        screen.waitFor("the sent phone on the profile") { screen.shows("081234567890") }
    }
}
