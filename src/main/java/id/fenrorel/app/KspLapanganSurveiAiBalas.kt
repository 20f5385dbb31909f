/*
 * Handles a successful suggestion reply by releasing the /survei/ai key, then showing the parsed
 * "ai" object, or an error when KspSurvei.ai returns null.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspLapanganSurveiAiBalas(
    private val lapangan: KspLapangan,
    private val aiBox: LinearLayout,
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        lapangan.once.done("/survei/ai")
        KspSurvei.ai(j.optJSONObject("ai"))?.let { KspLapangan.surveiFormAiTampil(aiBox, lapangan, it) }
            ?: lapangan.s.error("Saran belum tersedia.")
    }
}
