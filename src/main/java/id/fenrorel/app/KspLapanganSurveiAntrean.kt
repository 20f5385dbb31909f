/*
 * Renders the survey queue from a server reply: a demo marker when the reply is flagged, then an
 * empty-queue note or one item per entry.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

/** Daftar antrean pengajuan yang perlu disurvei. */
internal class KspLapanganSurveiAntrean(
    private val lapangan: KspLapangan,
    private val layout: LinearLayout,
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        // This check runs before the list is built, so the demo marker lands above the note or the
        // items.
        if (j.optBoolean("demo")) lapangan.demo(layout)
        val antre = KspSurvei.antrean(j)
        if (antre.isEmpty()) lapangan.note(
            layout,
            "Tidak ada pengajuan yang perlu disurvei.",
        )
        for (a in antre) lapangan.itemAntre(layout, a, false)
    }
}
