package id.fenrorel.app

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import id.fenrorel.stubs.Screen
import id.fenrorel.stubs.StandInKeyStore
import id.fenrorel.stubs.StandInServer
import java.io.File
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Each job's test starts the stand-in server and then the app on a phone as a new process would:
 * no session in memory, no file roots kept from another test's data folder.
 */
abstract class AppTest {
    lateinit var server: StandInServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val screen get() = Screen(activity)

    @Before
    fun freshPhone() {
        StandInKeyStore.install()
        SessionStore(RuntimeEnvironment.getApplication()).clear()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        server = StandInServer().start().also { it.trustInJvm() }
    }

    /** The realtime runtime outlives an activity, so it stops with the server it talks to. */
    @After
    fun stopServer() { NotificationRuntime.stop(); server.shutdown() }

    fun open() { controller = Robolectric.buildActivity(MainActivity::class.java).setup() }

    fun logIn(user: String, password: String) {
        screen.waitFor("the login page") { screen.shows("Kata sandi") }
        screen.type("Nama pengguna", user)
        screen.type("Kata sandi", password)
        screen.tap("Masuk")
    }

    /** The phone ends the app's process, say while the camera is open, and starts it again: the session memory is read anew. */
    fun newProcess() {
        controller.pause().stop().destroy()
        (SessionStore::class.java.getDeclaredField("memory").apply { isAccessible = true }.get(null) as SessionMemory).loaded = false
        open()
    }

    /** The camera app writes its shot where the app's [intent] asked. */
    fun shoot(intent: Intent, bytes: ByteArray) =
        File(activity.cacheDir, intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.path!!.removePrefix("/cache/")).writeBytes(bytes)

    fun home() = screen.waitFor("the home tab") { activity.current == "Beranda" && activity.accessAttempted }
}
