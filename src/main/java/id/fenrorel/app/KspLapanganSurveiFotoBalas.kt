/*
 * After a photo upload succeeds, releases the /survei/foto key, passes the reply to
 * KspSurvei.fotoBalas and raises the shared photo count.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class KspLapanganSurveiFotoBalas(
    private val lapangan: KspLapangan,
    private val fotoN: Ref.IntRef,
    private val fst: TextView,
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        lapangan.once.done("/survei/foto")
        KspSurvei.fotoBalas(j)
        // The increment is prefix, so with fotoN at 2 the label reads "Foto terlampir: 3".
        fst.text = "Foto terlampir: ${++fotoN.element}"
        lapangan.ok("Foto tersimpan di server.")
    }
}
