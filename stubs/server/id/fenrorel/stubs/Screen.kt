// The person in front of the phone, for runs and tests under Robolectric: reads the screen and taps it.
package id.fenrorel.stubs

import android.Manifest
import android.app.Activity
import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Reads and drives what the activity, its open dialogs and its popup show, as a person would: by visible text and field hints. */
class Screen(private val activity: Activity) {
    private fun views(): Sequence<View> = (listOf(activity.window.decorView) +
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView } +
        listOfNotNull(shadowOf(activity.application).latestPopupWindow?.takeIf { it.isShowing }?.contentView)).asSequence().flatMap(::views)

    private fun views(root: View): Sequence<View> = sequence {
        if (root.visibility != View.VISIBLE) return@sequence
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    fun texts(): List<String> = views().filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }.toList()

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    fun field(hint: String): EditText = views().filterIsInstance<EditText>().first { it.hint?.toString()?.contains(hint) == true }

    fun type(hint: String, value: String) = field(hint).setText(value)

    /** Taps the innermost view showing [text], or the nearest clickable parent of it. */
    fun tap(text: String) {
        var view: View? = views().filterIsInstance<TextView>().lastOrNull { it.text.toString().trim() == text }
            ?: views().filterIsInstance<TextView>().last { it.text.toString().contains(text) }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        idle()
    }

    /**
     * Runs the main looper until [condition] holds; replies arrive from OkHttp's threads. The
     * looper's clock moves on 20 ms a turn, as a person's waiting would.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        assertTrue("waited for $what; the screen shows ${texts()}", condition())
    }

    /** Allows what the app's first-run permission page asks for, and goes on past it. */
    fun allowPermissions() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        tap("Izinkan akses yang diperlukan")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
