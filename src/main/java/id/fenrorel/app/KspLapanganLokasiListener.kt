package id.fenrorel.app

import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.widget.TextView
import kotlin.jvm.internal.Ref

class KspLapanganLokasiListener internal constructor(
    private val lapangan: KspLapangan,
    private val selesai: Ref.BooleanRef,
    private val status: TextView,
    private val done: (KspTitik) -> Unit,
) : LocationListener {
    override fun onLocationChanged(l: Location) {
                    // Location callbacks may arrive off the UI thread, and lokasiPakai updates
                    // status, so it runs on that thread.
                    lapangan.activity.runOnUiThread {
            lapangan.lokasiPakai(selesai, status, done, l)
        }
                }

    /**
     * Provider changes are ignored; only new fixes are acted on.
     */
    override fun onProviderEnabled(provider: String) = Unit

    override fun onProviderDisabled(provider: String) = Unit

    @Deprecated("Deprecated")
    @Suppress("DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
}
