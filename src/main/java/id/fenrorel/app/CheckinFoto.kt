/*
 * Starts a visit photo capture through lapangan.foto and routes the resulting string to
 * CheckinFotoSiap, which stores it and updates the status label.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class CheckinFoto(
    private val lapangan: KspLapangan, private val cam: LinearLayout,
    private val fotoB64: Ref.ObjectRef<String>, private val fst: TextView,
) : () -> Unit {
    override fun invoke() = lapangan.foto(cam, "Pratinjau kamera kunjungan", 800, CheckinFotoSiap(fotoB64, fst))
}
