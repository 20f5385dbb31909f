/*
 * Receives the check-in location result on the UI thread and, if the screen generation is
 * unchanged, either reports the missing fix or stores it and sends the check-in.
 */
package id.fenrorel.app

import android.os.SystemClock

internal class FsmScreensCheckinResult(
    private val screens: FsmScreens, private val gen: Int, private val id: Long, private val frames: List<String>
) : (IspFix?, String?) -> Unit {
    override fun invoke(f: IspFix?, err: String?) = screens.activity.runOnUiThread {
        if (gen != screens.gen) return@runOnUiThread
        screens.locating = false
        screens.stopGps = checkinGpsStopped
        if (f == null) {
            screens.fix = null
            screens.render()
            screens.ui.message(
                "Lokasi belum didapat",
                err ?: "Coba lagi di tempat terbuka."
            )
            return@runOnUiThread
        }
        screens.fix = f
        // Monotonic time that wall-clock changes don't affect.
        screens.fixAt = SystemClock.elapsedRealtime()
        screens.sendCheckin(id, f, frames)
    }
}
