/*
 * Draws each VA with its own copy button, then builds the sandbox create-VA form and a button that
 * opens transfer and PPOB on the web. The three Selection objects from NativeForm go to
 * BuatVaAction with loans, so submit reads whatever the user chose afterwards. An empty list shows
 * a note, but the form is still built.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class VaListHandler(
    private val anggota: KspAnggota, private val layout: LinearLayout, private val info: KspGatewayInfo
) : (JSONObject) -> Unit {
    override fun invoke(vj: JSONObject) {
        val vas = KspVaList.parse(vj)
        if (vas.isEmpty()) anggota.note(layout, "Belum ada virtual account.")
        for (va in vas) {
            anggota.s.cardText(layout, "VA ${va.bank} · ${KspAnggota.TUJUAN[va.tujuan] ?: va.tujuan}${va.loanId?.let { " #$it" } ?: ""}", va.nomor)
            anggota.ui.add(layout, anggota.ui.button("Salin nomor VA ${va.bank}", false, CopyVaNomorAction(anggota, va)), top = 8)
        }
        val f = NativeForm(anggota.activity, anggota.ui, layout)
        val bank = f.choose("Bank", info.bank, 0)
        // The option order matters, because BuatVaAction treats index 1 as angsuran.
        val tujuan = f.choose("Tujuan", listOf("Simpanan sukarela", "Angsuran pinjaman"), 0)
        // When ringkas is null or has no loans, the loan chooser starts at -1, which BuatVaAction
        // turns into a null loan id.
        val loans = anggota.ringkas?.pinjaman ?: emptyList()
        val loan = f.choose("Pinjaman (untuk angsuran)", loans.map { "#${it.id} · sisa ${KspRp.rp(it.sisaPokok)}" },
            if (loans.isEmpty()) -1 else 0)
        f.submit("Buat VA sandbox", BuatVaAction(info, bank, tujuan, loans, loan, anggota))
        anggota.note(layout, "Transfer bank dan PPOB (pulsa, token PLN, BPJS) versi sandbox dibuka di web CyGap untuk gelombang ini.")
        anggota.ui.add(layout, anggota.ui.button("Buka Transfer & PPOB di web", false, OpenWebAction(anggota)), top = 12)
    }
}
