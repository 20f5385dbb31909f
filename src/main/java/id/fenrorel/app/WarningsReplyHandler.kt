/*
 * Renders one page of warning letters into body when the API reply arrives, replacing what was
 * there before. A failed reply, or one that WarningPage.parse cannot read, shows the error with a
 * retry button. Otherwise each letter becomes a card with an open button, followed by paging and
 * reload buttons that carry the current offset. Page numbers assume 20 letters per page.
 */
package id.fenrorel.app

import android.widget.LinearLayout

internal class WarningsReplyHandler(private val body: LinearLayout, private val employeeScreens: EmployeeScreens, private val offset: Long, private val employee: Long) : Function1<ApiReply, Unit> {
    override fun invoke(reply: ApiReply) {
        body.removeAllViews()
        // runCatching swallows parse errors, so a parse failure is handled the same way as a
        // failed reply.
        val page = if (reply.success) runCatching { WarningPage.parse(reply.json, employee, offset) }.getOrNull() else null
        if (page == null) {
            employeeScreens.caption(body, reply.error ?: "Surat belum dapat dimuat. Ini bukan berarti tidak ada SP.")
            employeeScreens.ui.add(body, employeeScreens.ui.button("Coba lagi", false, WarningsRetryAction(employeeScreens, offset)), top = 18)
        } else {
            // Offset 40 shows as page 3, since the page is offset / 20 + 1.
            employeeScreens.caption(body, "${page.total} surat • halaman ${offset / 20 + 1}")
            // An empty page separates having no letters at all (total 0) from an offset past the
            // last letter.
            if (page.items.isEmpty()) employeeScreens.caption(body, if (page.total == 0L) "Belum ada surat peringatan atau teguran." else "Tidak ada surat pada halaman ini.")
            page.items.forEach { sp ->
                val card = employeeScreens.ui.card()
                employeeScreens.ui.add(card, employeeScreens.ui.text(sp.levelLabel, 23f, employeeScreens.ui.black, true))
                employeeScreens.caption(card, "${sp.number} • ${sp.statusLabel}")
                employeeScreens.ui.add(card, employeeScreens.ui.text(if (sp.effective) "Masih berlaku" else "Tidak berlaku", 12f, if (sp.effective) employeeScreens.ui.gold else employeeScreens.ui.muted, true), top = 10)
                employeeScreens.caption(card, sp.reason)
                employeeScreens.caption(card, "Diterbitkan ${employeeScreens.ui.companyTimestamp(sp.issued.toString())}")
                employeeScreens.ui.add(card, employeeScreens.ui.button("Lihat surat & dasar penerbitan", false, WarningOpenAction(employeeScreens, sp)), top = 15)
                employeeScreens.ui.add(body, card, top = 14)
                Motion.enter(card)
            }
            // Previous is offered whenever the offset is above zero. Next is offered only when the
            // server reports more letters.
            if (offset > 0) employeeScreens.ui.add(body, employeeScreens.ui.button("Sebelumnya", false, WarningsPreviousPageAction(employeeScreens, offset)), top = 16)
            if (page.more) employeeScreens.ui.add(body, employeeScreens.ui.button("Berikutnya", false, WarningsNextPageAction(employeeScreens, offset, page)), top = 12)
            employeeScreens.ui.add(body, employeeScreens.ui.button("Muat ulang", false, WarningsRefreshAction(employeeScreens, offset)), top = 12)
        }
    }
}
