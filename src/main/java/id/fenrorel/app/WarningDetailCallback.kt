/*
 * Turns a warning-letter detail reply into a body of stacked cards: a header, the reason, status
 * and validity, and evidence. The letter is parsed from the reply's "sp" object and must match the
 * requested id. Any failure shows an error caption and a back button and returns early. Optional
 * fields each add a caption only when present, except validity and evidence, which fall back to
 * fixed text.
 */
package id.fenrorel.app

import android.graphics.Color
import android.widget.LinearLayout

internal class WarningDetailCallback(
    private val body: LinearLayout,
    private val screens: EmployeeScreens,
    private val id: Long
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        body.removeAllViews()
        val letter = if (r.success) {
            // require throws when the server returns a different letter than requested;
            // runCatching turns that into null, so the mismatch shows the error path.
            runCatching { WarningLetter.parse(r.json.getJSONObject("sp")).also { require(it.id == id) } }.getOrNull()
        } else {
            null
        }
        if (letter == null) {
            screens.caption(body, r.error ?: "Surat tidak tersedia atau belum dapat dimuat.")
            screens.ui.add(body, screens.ui.button("Kembali ke daftar", false, WarningDetailListAction(screens)), top = 16)
            return
        }

        val head = screens.ui.card().apply { background = screens.ui.gradient(-16042416, -15444631, 22) }
        screens.ui.add(head, screens.ui.text(letter.levelLabel, 30f, Color.WHITE, true))
        screens.ui.add(head, screens.ui.text(letter.number, 14f, -2430224), top = 10)
        screens.ui.add(head, screens.ui.text(letter.statusLabel, 16f, -1982858, true), top = 15)
        screens.ui.add(body, head)
        // Only the header card is animated in; the later cards appear without Motion.
        Motion.enter(head)

        val reason = screens.ui.card()
        screens.ui.add(reason, screens.ui.text("Alasan penerbitan", 19f, screens.ui.black, true))
        screens.caption(reason, letter.reason)
        // Only the exact origin value "auto" counts as rule-issued; any other value, null
        // included, reads as manual.
        screens.caption(
            reason,
            if (letter.origin == "auto") "Diterbitkan dari aturan perusahaan" else "Diterbitkan secara manual"
        )
        letter.rule?.let { screens.caption(reason, "Aturan: $it") }
        letter.trigger?.let { screens.caption(reason, "Jumlah pemicu: $it") }
        // The period line appears only when a start exists; a missing end is shown as placeholder
        // text.
        letter.periodStart?.let { start ->
            screens.caption(reason, "Periode kejadian: $start — ${letter.periodEnd ?: "belum tersedia"}")
        }
        screens.ui.add(body, reason, top = 16)

        val timing = screens.ui.card()
        screens.ui.add(timing, screens.ui.text("Status & masa berlaku", 18f, screens.ui.black, true))
        screens.caption(timing, if (letter.effective) "Surat masih berlaku" else "Surat tidak berlaku")
        screens.caption(timing, "Diterbitkan ${screens.ui.companyTimestamp(letter.issued.toString())}")
        screens.caption(timing, "Penerbit: ${letter.issuer}")
        // A null validUntil means no end date, not an expired letter.
        screens.caption(timing, letter.validUntil?.let { "Berlaku sampai $it" } ?: "Tanpa batas akhir yang ditetapkan")
        // Remaining days are shown as the server gives them and are not computed locally.
        letter.daysRemaining?.let { screens.caption(timing, "Sisa $it hari, menurut server") }
        letter.closed?.let { screens.caption(timing, "Ditutup: $it") }
        screens.ui.add(body, timing, top = 16)

        val evidence = screens.ui.card()
        screens.ui.add(evidence, screens.ui.text("Bukti / dasar surat", 18f, screens.ui.black, true))
        screens.caption(
            evidence,
            letter.evidence ?: "Tidak ada rincian bukti yang disertakan pada surat ini."
        )
        screens.ui.add(body, evidence, top = 16)
        screens.ui.add(body, screens.ui.button("Kembali ke daftar", false, WarningDetailBottomAction(screens)), top = 20)
    }
}
