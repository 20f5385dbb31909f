/*
 * Validates the overtime form, builds the JSON request and shows a review dialog whose confirm
 * button runs OvertimeSendAction. Validation uses check and require, so a blocked or invalid form
 * throws with a user-facing message instead of returning. Input fails in order: an active send, an
 * unresolved earlier submission, a blank reason, then whatever Wire.time, OvertimeTimeRange.parse
 * or photos.attach reject. The body and attachment count built here are passed on to the send
 * step.
 */
package id.fenrorel.app

import android.content.SharedPreferences
import android.widget.EditText
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class OvertimeSubmitAction(
    private val sending: Ref.BooleanRef,
    private val prefs: SharedPreferences,
    private val pendingKey: String,
    private val reason: EditText,
    private val start: EditText,
    private val end: EditText,
    private val date: EditText,
    private val photos: OvertimePhotos,
    private val screens: WorkforceScreens,
    private val status: TextView,
    private val submitKey: OvertimeSubmitKey,
) : () -> Unit {
    override fun invoke() {
        // Gives a distinct message for an active send before the combined canSubmit check.
        check(!sending.element) { "Pengajuan sedang dikirim." }
        check(
            OvertimeFormRules.canSubmit(
                sending.element,
                prefs.getBoolean(pendingKey, false),
            )
        ) { "Hasil pengiriman sebelumnya belum pasti. Periksa status dengan admin sebelum mengirim ulang." }
        require(reason.text.isNotBlank()) { "Isi alasan lembur." }
        // The normalized times are parsed once and reused both for the range check and for the
        // body, so the server receives the same values the summary shows.
        val s = Wire.time(start.text.toString()); val e = Wire.time(end.text.toString())
        val plan = OvertimeTimeRange.parse(s, e)
        val body = JSONObject().put("work_date", Wire.day(date.text.toString())).put("start_time", s)
            .put("end_time", e).put("reason", reason.text.toString().trim())
        // Attaching here surfaces attachment problems before the dialog opens; the returned count
        // goes to the reply message.
        val count = photos.attach(body)
        screens.ui.confirm(
            "Tinjau pengajuan lembur",
            "${body.getString("work_date")}\n${plan.summary}\n${reason.text}\n${photos.summary}",
            "Kirim",
            OvertimeSendAction(
                sending,
                prefs,
                pendingKey,
                screens,
                photos,
                body,
                status,
                submitKey,
                count,
            ),
        )
    }

}
