/*
 * Turns the chosen leave type, date range and reason into a leave request, sends it through the
 * screens' mutate call and then returns home.
 */
package id.fenrorel.app

import android.widget.EditText
import org.json.JSONObject

/** Validates type, dates and reason, posts the leave request and then goes home. */
internal class LeaveSubmit(
    private val types: List<JSONObject>,
    private val kind: NativeForm.Selection,
    private val dates: NativeForm.DateRange,
    private val reason: EditText,
    private val screens: WorkforceScreens
) : Function0<Unit> {
    override fun invoke() {
        val type = types.getOrNull(kind.index) ?: error("Pilih jenis cuti.")
        // Types flagged as needing evidence are refused up front, since the request body carries
        // no attachment.
        require(!Wire.flag(type["requires_evidence"])) {
            "Jenis cuti ini memerlukan lampiran. Dukungan lampiran belum tersedia pada versi aplikasi ini."
        }
        val a = requireNotNull(dates.start.selectedDate) { "Pilih tanggal mulai." }
        val z = requireNotNull(dates.end.selectedDate) { "Pilih tanggal selesai." }
        // Equal start and end dates pass, so a one-day leave works; a reason of only spaces fails.
        require(!(z.isBefore(a)) && !reason.text.isBlank()) { "Periksa rentang tanggal dan isi alasan." }
        val body = LeaveRequestBody.build(
            type.getString("key"), a.toString(), z.toString(), reason.text.toString()
        )
        screens.mutate(
            "/api/v1/leave", body,
            "${type.getString("name")}\n$a — $z\n${reason.text}",
            LeaveNavigateHome(screens)
        )
    }
}
