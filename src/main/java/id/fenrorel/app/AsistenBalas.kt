/*
 * Handles the assistant's reply by parsing it with KspAsisten.saran, then drawing an optional
 * greeting, the reply's buttons and one bullet per task into the suggestion layout. Only a 404
 * falls back to KspDemo suggestions.
 */
package id.fenrorel.app

import android.view.View
import android.widget.LinearLayout

internal class AsistenBalas(
    private val lapangan: KspLapangan, private val saran: LinearLayout, private val layar: String,
) : (ApiReply) -> Unit {
    override fun invoke(x: ApiReply) {
        // A failed request and a parse exception both yield null, so any error other than 404
        // returns with nothing drawn.
        val sr = if (x.success) runCatching { KspAsisten.saran(x.json) }.getOrNull() else null
        if (sr == null) {
            // Endpoint belum ada di server (404) → saran statis.
            if (x.status == 404) lapangan.tombol(saran, KspDemo.saran(lapangan.s.boleh("ksp.collect")), layar, true)
            return
        }
        if (x.json.optBoolean("demo")) lapangan.demo(saran)
        if (sr.salam.isNotBlank()) lapangan.ui.add(saran, lapangan.ui.text(sr.salam, 13f, lapangan.ui.muted), topMargin = 4)
        lapangan.tombol(saran, sr.tombol, layar, false)
        // Only the first part of each task pair is shown.
        sr.tugas.forEach { (t, _) -> lapangan.ui.add(saran, lapangan.ui.text("• $t", 13f, lapangan.ui.muted), topMargin = 4) }
    }
}
