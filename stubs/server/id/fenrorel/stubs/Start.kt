// The start for this machine: the stand-in server and MainActivity under Robolectric (the app's host
// here), with what the screen shows written as PNG files.
package id.fenrorel.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import id.fenrorel.app.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Run with `mvn -q test-compile exec:java -Dexec.mainClass=id.fenrorel.stubs.Start -Dexec.classpathScope=test`.
 * With -Dstart.user and -Dstart.password it logs in through the login page and opens each tab.
 * The PNG files go to target/start.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(Run::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    class Run {
        @Test
        fun start() {
            StandInKeyStore.install()
            val server = StandInServer().start()
            server.trustInJvm()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val screen = Screen(activity)
            val out = File("target/start").apply { mkdirs() }
            fun shot(name: String) {
                screen.idle()
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("${out.path}/$name.png: ${screen.texts().filter(String::isNotBlank).joinToString(" | ")}")
            }
            screen.waitFor("the login page") { screen.shows("Masuk") }
            screen.allowPermissions()
            shot("01-login")
            val user = System.getProperty("start.user") ?: return server.shutdown()
            screen.type("Nama pengguna", user)
            screen.type("Kata sandi", System.getProperty("start.password").orEmpty())
            screen.tap("Masuk")
            screen.waitFor("the home tab") { activity.current == "Beranda" && activity.modulesReady() }
            shot("02-beranda")
            listOf("Aktivitas", "Layanan", "Akun").forEachIndexed { i, tab -> screen.tap(tab); shot("0${i + 3}-${tab.lowercase()}") }
            server.shutdown()
        }
    }
}
