/*
 * Handles a failed load of an existing survey: status 404 opens the form with a null item, and any
 * other status shows an error built from the reply.
 */
package id.fenrorel.app

import android.widget.LinearLayout

internal class KspLapanganSurveiFormReply(
    private val lapangan: KspLapangan,
    private val layout: LinearLayout,
    private val demo: Boolean,
    private val antre: KspSurveiAntre,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // 404 = belum ada. Buka formulir kosong.
        if (r.status == 404) {
            KspLapangan.surveiFormRender(lapangan, layout, demo, antre, null)
        } else lapangan.s.error(KspPesan.dari(r))
    }
}
