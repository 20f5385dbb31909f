/*
 * Renders one search reply into the results layout, replacing earlier rows. A 404 shows demo
 * members matched against the current query text, other failures show KspPesan's message, and
 * success parses the list, noting when it is empty or unreadable.
 */
package id.fenrorel.app

import android.widget.EditText
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

internal class CariHasil(
    private val my: Int, private val gen: Ref.IntRef, private val hasil: LinearLayout,
    private val lapangan: KspLapangan, private val q: EditText,
    private val pilih: (KspCariAnggota) -> Unit,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // Replies from older searches are dropped, because only a reply whose number still matches
        // the shared counter is drawn, so a slow earlier response cannot overwrite newer results.
        if (my != gen.element) return
        hasil.removeAllViews()
        if (r.status == 404) {
            lapangan.demo(hasil, "Demo/Sandbox — pencarian belum ada di server")
            for (m in KspDemo.anggota(q.text.toString())) lapangan.baris(hasil, m, pilih)
        } else if (!r.success) lapangan.note(hasil, KspPesan.dari(r))
        else {
            if (r.json.optBoolean("demo")) lapangan.demo(hasil)
            val list = runCatching { KspCari.parse(r.json) }.getOrNull()
            if (list != null) {
                if (list.isEmpty()) lapangan.note(hasil, "Tidak ditemukan. Coba ejaan lain.")
                for (m in list) lapangan.baris(hasil, m, pilih)
            } else lapangan.note(hasil, "Data pencarian tidak terbaca.")
        }
    }
}
