/*
 * Renders the survey form filled from the survey item that KspSurvei.item parses out of the reply
 * for this entry's loan id.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspLapanganSurveiFormItem(
    private val antre: KspSurveiAntre,
    private val lapangan: KspLapangan,
    private val layout: LinearLayout,
    private val demo: Boolean,
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) = KspLapangan.surveiFormRender(lapangan, layout, demo, antre, KspSurvei.item(j, antre.loanId))
}
