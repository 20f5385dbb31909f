/*
 * Opens the survey camera preview through lapangan.foto with the value 1280 and hands the captured
 * result to KspLapanganSurveiFotoKirim, together with the shared count, status label, loan and
 * photo kind.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class KspLapanganSurveiFotoKamera(
    private val lapangan: KspLapangan,
    private val cam: LinearLayout,
    private val demo: Boolean,
    private val fotoN: Ref.IntRef,
    private val fst: TextView,
    private val antre: KspSurveiAntre,
    private val jenis: String,
) : () -> Unit {
    override fun invoke() = lapangan.foto(cam, "Pratinjau kamera survei", 1280, KspLapanganSurveiFotoKirim(demo, fotoN, fst, lapangan, antre, jenis))
}
