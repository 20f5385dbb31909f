/*
 * Asks lapangan.lokasi for a point, passing st, and stores the point it delivers in the shared
 * titik reference.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class KspLapanganSurveiLokasi(
    private val lapangan: KspLapangan,
    private val st: TextView,
    private val titik: Ref.ObjectRef<KspTitik?>,
) : () -> Unit {
    override fun invoke() = lapangan.lokasi(st, KspLapanganSurveiLokasiTitik(titik))
}
