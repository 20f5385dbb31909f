/*
 * Tests the self-update against the update host on the test server, with StandInPackages as the
 * package manager shadow. A release is added to server.updates before the app opens. With a
 * release present, the offer for 1.9.3 (92) appears without logging in, while the account page's
 * update entry runs a check on request. The cases are the handoff to the installer, a hash
 * mismatch, a foreign package name and the no-update message.
 */
package id.fenrorel.app

import android.content.Intent
import id.fenrorel.stubs.Screen
import id.fenrorel.stubs.StandInKeyStore
import id.fenrorel.stubs.StandInPackages
import id.fenrorel.stubs.StandInServer
import id.fenrorel.stubs.Updates
import id.fenrorel.stubs.updates
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The APK self-update against the stand-in update host: install a newer version, refuse a bad one, or say there is none. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInPackages::class])
class AppUpdateTest : AppTest() {

    @Before
    fun start() {
        // Installed before any activity opens, so the app reads its package data through it.
        StandInPackages.install(RuntimeEnvironment.getApplication())
    }

    private fun open(release: Updates.Release? = null) {
        // Added before open() so the release is there when the app checks.
        release?.let(server.updates.releases::add)
        open()
        screen.allowPermissions()
    }

    private fun checkFromAccount() {
        screen.waitFor("the login page") { screen.shows("Kata sandi") }
        screen.type("Nama pengguna", "budi")
        screen.type("Kata sandi", "rahasia123")
        screen.tap("Masuk")
        screen.waitFor("the home tab") { activity.current == "Beranda" && activity.accessAttempted }
        screen.tap("Akun")
        screen.tap("Pembaruan aplikasi")
    }

    private fun update() {
        screen.waitFor("the update") { screen.shows("Versi baru 1.9.3 (92)") }
        screen.tap("Perbarui sekarang")
    }

    @Test
    fun newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() {
        val release = Updates.Release(92, "1.9.3", "id.fenrorel.app", "Perbaikan absensi.")
        open(release)
        update()
        var install: Intent? = null
        screen.waitFor("the installer") {
            // Drains started activities until the install intent appears; install ?: keeps one
            // found on an earlier poll.
            install = install ?: generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_INSTALL_PACKAGE }
            install != null
        }
        // The APK is handed over as a content URI from the app's own provider, with the package
        // archive type.
        assertEquals("id.fenrorel.app.apkprovider", install!!.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The single file in cache/apk holds exactly the release's bytes.
        assertArrayEquals(release.apk, File(activity.cacheDir, "apk").listFiles()!!.single().readBytes())
    }

    @Test
    fun wrongHashIsRefused() {
        // The advertised sha256 does not match the APK, so the download is refused and nothing
        // stays in cache/apk.
        open(Updates.Release(92, "1.9.3", "id.fenrorel.app").apply { sha256 = "0".repeat(64) })
        update()
        screen.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == UpdateErrors.DOWNLOAD }
        assertEquals(0, File(activity.cacheDir, "apk").listFiles()!!.size)
    }

    @Test
    fun anotherPackageIsRefused() {
        // The release names a package other than the app's own.
        open(Updates.Release(92, "1.9.3", "id.lain.app"))
        checkFromAccount()
        screen.waitFor("the refusal") { screen.shows(UpdateErrors.PACKAGE) }
    }

    @Test
    fun noNewerVersionIsSaid() {
        // No release is added, so the check finds nothing newer than the installed 91.
        open()
        checkFromAccount()
        screen.waitFor("the answer") { ShadowToast.getTextOfLatestToast() == "Aplikasi sudah versi terbaru (91)." }
    }
}
