/*
 * Asks the server for a suggestion for one loan and shows it in aiBox; in demo mode it shows
 * KspDemo.ai() directly and sends no request.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

/** Minta saran untuk pengajuan ini; mode demo memakai data contoh. */
internal class KspLapanganSurveiAi(
    private val demo: Boolean,
    private val lapangan: KspLapangan,
    private val antre: KspSurveiAntre,
    private val aiBox: LinearLayout,
) : () -> Unit {
    override fun invoke() {
        if (demo) {
            KspLapangan.surveiFormAiTampil(aiBox, lapangan, KspDemo.ai())
            return
        }
        // The idempotency key is built from the endpoint and the loan id, and the success handler
        // releases it with once.done("/survei/ai").
        lapangan.s.request(
            "/survei/ai",
            JSONObject()
                .put("idempotency_key", lapangan.once.key("/survei/ai", antre.loanId.toString()))
                .put("loan_id", antre.loanId),
            KspLapanganSurveiAiGagal(lapangan),
            KspLapanganSurveiAiBalas(lapangan, aiBox),
        )
    }
}
