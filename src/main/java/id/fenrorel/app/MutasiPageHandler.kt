/*
 * Adds one fetched mutasi page to the shared list. It merges the page with the rows seen so far
 * and draws a card for each row past the old count. It then stores the new cursor and shows or
 * hides the more button. The rows, next and more refs are shared with MutasiLoadAction, so this
 * state carries over from one page to the next.
 */
package id.fenrorel.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class MutasiPageHandler(
    private val rows: Ref.ObjectRef<List<KspMutasiItem>>, private val anggota: KspAnggota,
    private val list: LinearLayout, private val next: Ref.ObjectRef<String?>, private val more: Ref.ObjectRef<TextView?>
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        val p = KspMutasiPage.parse(j)
        val merged = KspMutasiPage.merge(rows.element, p.items)
        // Render hanya item yang baru (benar untuk halaman awal maupun halaman lanjutan).
        val added = merged.drop(rows.element.size)
        // This is assigned only after drop, because drop needs the old size: with 20 old rows and
        // 35 merged rows, 15 cards are drawn.
        rows.element = merged
        for (m in added) {
            // Negative amounts get a minus sign and black text, and others get a plus sign and the
            // fixed color value. The amount itself is shown as its absolute value.
            val sign = if (m.jumlah < 0) "− " else "+ "
            val c = anggota.ui.card()
            anggota.ui.add(c, anggota.ui.text("${KspAnggota.JENIS[m.jenis] ?: m.jenis} · ${m.waktu}", 12f, anggota.ui.muted))
            anggota.ui.add(c, anggota.ui.text(sign + KspRp.rp(kotlin.math.abs(m.jumlah)), 18f, if (m.jumlah < 0) anggota.ui.black else 0xFF13795B.toInt(), true), top = 4)
            // Blank akun, keterangan or status parts are filtered out, so no empty separators
            // appear.
            anggota.ui.add(c, anggota.ui.text(listOf(m.akun, m.keterangan, m.status).filter{ it.isNotBlank() }.joinToString(" · "), 12f, anggota.ui.muted), top = 4)
            anggota.ui.add(list, c, top = 10)
        }
        // This checks the merged total, so the note appears only while no row has been received on
        // any page.
        if (rows.element.isEmpty()) anggota.note(list, "Belum ada mutasi.")
        // A null cursor means no further page.
        next.element = p.next
        // Tombol lanjutan tampil selama masih ada halaman berikut.
        more.element?.visibility = if (next.element == null) View.GONE else View.VISIBLE
    }
}
