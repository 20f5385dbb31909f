/*
 * Renders the sticky warning-letter strip into a host layout from a server reply, then schedules
 * the next poll. Every reply clears the host first. A failed or unparseable reply shows one option
 * row, a non-empty list shows one card with a read button per letter, and an empty list leaves the
 * host blank. Polling repeats through screens.loadStickyWarnings only while the captured
 * generation still equals screens.epoch.
 */
package id.fenrorel.app

import android.widget.LinearLayout

internal class StickyWarningsCallback(
    private val host: LinearLayout,
    private val screens: EmployeeScreens,
    private val generation: Int
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        host.removeAllViews()
        // runCatching swallows parse errors, so malformed JSON takes the same fallback row as a
        // failed request.
        val payload = if (r.success) runCatching { ActiveWarnings.parse(r.json) }.getOrNull() else null
        if (payload == null) {
            screens.ui.option(
                host,
                "Status SP belum dapat dimuat",
                r.error ?: "Periksa kembali untuk mengetahui surat yang berlaku.",
                "bell",
                StickyWarningsOpenAction(screens)
            )
        } else if (payload.items.isNotEmpty()) {
            val card = screens.ui.card().apply {
                background = screens.ui.gradient(-1816, -857125, 22)
            }
            screens.ui.add(card, screens.ui.text("${payload.items.size} TEGURAN / SP BERLAKU", 12f, -8035540, true))
            // Each letter gets a heading, its reason and its own open button bound to that
            // letter's id.
            payload.items.forEach { letter ->
                screens.ui.add(card, screens.ui.text("${letter.levelLabel} • ${letter.statusLabel}", 17f, screens.ui.black, true), top = 12)
                screens.caption(card, letter.reason)
                screens.ui.add(
                    card,
                    screens.ui.button("Baca ${letter.number}", false, StickyWarningOpenAction(screens, letter)),
                    top = 12
                )
            }
            screens.caption(
                card,
                "Diperbarui untuk ${payload.serverDate} • surat dalam banding tetap berlaku sesuai status perusahaan"
            )
            screens.ui.add(host, card, top = 8)
        }
        // Schedule the next poll only while this screen generation is still current.
        if (generation == screens.epoch) {
            // The runnable is stored in screens.warningPoll before it is posted. It is re-posted
            // after 30 000 ms on every reply, failed or empty included, as long as the generation
            // holds.
            screens.warningPoll = Runnable {
                screens.loadStickyWarnings(generation, host)
            }
            screens.handler.postDelayed(screens.warningPoll!!, 30_000L)
        }
    }
}
