/*
 * Takes a captured photo string and uploads it for the entry's loan. In demo mode it only raises
 * the shared count and marks the label as not sent.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Foto langsung dikirim ke server; mode demo hanya menambah hitungan. */
internal class KspLapanganSurveiFotoKirim(
    private val demo: Boolean,
    private val fotoN: Ref.IntRef,
    private val fst: TextView,
    private val lapangan: KspLapangan,
    private val antre: KspSurveiAntre,
    private val jenis: String,
) : (String) -> Unit {
    override fun invoke(b64: String) {
        if (demo) {
            fst.text = "Foto terlampir: ${++fotoN.element} (Demo/Sandbox, tidak dikirim)"
            return
        }
        // The key combines the endpoint with lapangan.sha of the photo string, not the loan id.
        val kunci = lapangan.once.key("/survei/foto", lapangan.sha(b64))
        val body = KspSurvei.foto(kunci, antre.loanId, jenis, b64)
        // Only the success handler raises fotoN, so a failed upload leaves the count and label
        // unchanged.
        lapangan.s.request("/survei/foto", body, KspLapanganSurveiFotoGagal(lapangan), KspLapanganSurveiFotoBalas(lapangan, fotoN, fst))
    }
}
