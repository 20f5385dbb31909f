/*
 * Checks MainActivity's first steps against the test server: login success and failure, session
 * restore after a cold start, company choice, logout and the periodic module sync. start() opens
 * the app and grants permissions, so each test reaches the login page directly. The server's users
 * differ: budi logs in normally, sari's module access has expired, and dewi belongs to two
 * companies.
 */
package id.fenrorel.app

import android.os.Looper
import id.fenrorel.stubs.Screen
import id.fenrorel.stubs.StandInKeyStore
import id.fenrorel.stubs.StandInServer
import java.time.Duration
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

/** The start: open the app, log in and out, the company picker, the four tabs and the module sync. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {

    @Before
    fun start() {
        open()
        screen.allowPermissions()
    }

    @Test
    fun logsInAndOpensEachTab() {
        logIn("budi", "rahasia123")
        home()
        assertTrue(activity.modulesReady())
        assertTrue(screen.shows("PT Contoh Sejahtera"))
        // Each tab's label is also its route name.
        listOf("Aktivitas", "Layanan", "Akun").forEach { tab ->
            screen.tap(tab)
            assertEquals(tab, activity.current)
        }
        assertTrue(screen.shows("Keluar"))
        screen.tap("Beranda")
        assertEquals("Beranda", activity.current)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        // The message shown comes from the server's reply, and no session is stored.
        logIn("budi", "salah")
        screen.waitFor("the error") { screen.shows("Nama pengguna atau kata sandi salah.") }
        assertFalse(activity.hasSession())
    }

    @Test
    fun savedSessionIsRestoredAtTheNextStart() {
        logIn("budi", "rahasia123")
        home()
        // Destroying and reopening keeps the saved session, so home is reached without logging in
        // again.
        controller.pause().stop().destroy()
        open()
        home()
        assertEquals("Budi Santoso", activity.userName())
        assertTrue(activity.modulesReady())
    }

    @Test
    fun expiredBootstrapKeepsModulesHidden() {
        logIn("sari", "mawar2468")
        home()
        assertFalse(activity.modulesReady())
        // With the snapshot expired, the attendance route stays hidden and the activity tab shows
        // the access problem text instead.
        assertFalse(activity.routeVisible("Absensi"))
        screen.tap("Aktivitas")
        assertTrue(screen.shows(activity.accessProblem))
    }

    @Test
    fun aUserOfTwoCompaniesPicksOneFirst() {
        logIn("dewi", "melati1357")
        screen.waitFor("the request to pick") { screen.shows("Pilih perusahaan terlebih dahulu.") }
        screen.tap("Pilih perusahaan")
        screen.type("Nama atau kode perusahaan", "maju")
        screen.waitFor("the search result") { screen.shows("CV Maju Bersama") }
        screen.tap("CV Maju Bersama")
        // The chosen company is held as JSON on the login page before the password is sent.
        assertEquals("CV Maju Bersama", activity.loginOrg?.optString("name"))
        screen.type("Kata sandi", "melati1357")
        screen.tap("Masuk")
        home()
        assertEquals(8L, activity.companyId())
    }

    @Test
    fun logoutEndsTheSessionOnTheServer() {
        logIn("budi", "rahasia123")
        home()
        screen.tap("Akun")
        screen.tap("Keluar")
        screen.waitFor("the login page") { activity.current == "Login" }
        assertFalse(activity.hasSession())
        // The server's session list is empty, so the logout reached the server.
        assertTrue(server.data.sessions.isEmpty())
    }

    @Test
    fun modulesAreSyncedAgainBeforeTheyExpire() {
        logIn("budi", "rahasia123")
        home()
        // The snapshot is kept for at most 60 s; the re-sync every 40 s keeps it fresh.
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
            screen.waitFor("a fresh snapshot") { !activity.refreshingAccess }
        }
        assertTrue(activity.modulesReady())
    }
}
