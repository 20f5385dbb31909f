/*
 * Requests a location fix, reporting status in st and storing the fix into titik.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class CheckinLokasi(
    private val lapangan: KspLapangan, private val st: TextView, private val titik: Ref.ObjectRef<KspTitik>,
) : () -> Unit {
    override fun invoke() = lapangan.lokasi(st, CheckinTitikLokasi(titik))
}
