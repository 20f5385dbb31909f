/*
 * Applies a GPS result on the UI thread. A fix is stored with its monotonic time and clears
 * gpsGagal. A null fix sets gpsGagal and shows err or a default hint.
 */
package id.fenrorel.app

import android.os.SystemClock

// Hasil lokasi: simpan titik, atau tandai GPS gagal dan beri pesan.
internal class LocateCallback(
    private val screens: FsmScreens,
    private val gen: Int,
) : (IspFix?, String?) -> Unit {
    override fun invoke(f: IspFix?, err: String?) = screens.activity.runOnUiThread {
        // Results from an older screen generation are dropped.
        if (gen != screens.gen) return@runOnUiThread
        screens.locating = false
        screens.stopGps = LocateNoop
        if (f != null) {
            screens.fix = f
            screens.fixAt = SystemClock.elapsedRealtime()
            screens.gpsGagal = false
            screens.render()
        } else {
            screens.gpsGagal = true
            screens.render()
            screens.ui.message("Lokasi belum didapat", err ?: "Coba lagi di tempat terbuka.")
        }
    }
}
