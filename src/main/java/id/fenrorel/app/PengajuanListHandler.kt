package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

/**
 * Renders the member's loan applications from a server reply into a layout. Each application gets
 * a card, status notes, its stage list and optional action buttons, followed by one final button
 * for a new application.
 */
class PengajuanListHandler(
  private val anggota: KspAnggota,
  private val layout: LinearLayout,
) : (JSONObject) -> Unit {
  override fun invoke(j: JSONObject) {
    val list = KspPengajuan.parse(j)
    // On an empty list the note is shown, but the new-application button at the end is still
    // added.
    if (list.isEmpty()) anggota.note(layout, "Belum ada pengajuan pinjaman.")
    for (p in list) {
      anggota.s.cardText(layout, "Pinjaman #${p.loanId} · ${p.tenor} bulan", KspRp.rp(p.pokok))
      // The " · diajukan" suffix appears only when the submission date is non-blank.
      anggota.note(layout, "Status server: ${p.status}${if (p.dibuat.isBlank()) "" else " · diajukan ${p.dibuat}"}")
      anggota.note(layout, p.tahap.joinToString("\n", transform = TahapLabel))
      // Shown for each application whose "kyc" stage is not ok, so several applications can each
      // show this button.
      if (!p.ok("kyc")) {
        anggota.ui.add(layout, anggota.ui.button("Lengkapi e-KYC", false) {
          anggota.kyc()
        }, top = 8)
      }
      // The button text includes the loan id so multiple contract buttons stay distinguishable.
      if (p.akadBisa) anggota.ui.add(layout, anggota.ui.button("Baca & tanda tangani akad #${p.loanId}") {
        anggota.akad(p.loanId)
      }, top = 8)
    }
    anggota.ui.add(layout, anggota.ui.button("Ajukan pinjaman baru", false, AjukanPinjamanBaruAction(anggota)), top = 16)
  }
}
