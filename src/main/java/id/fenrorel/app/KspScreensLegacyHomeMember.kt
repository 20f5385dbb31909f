/*
 * Renders the member home screen from a JSON reply into the captured layout, in order. It first
 * checks that item.member belongs to the signed-in member. It then adds a name and member-number
 * note and four balance cards. Next come a button for loan products, an option for the spending
 * PIN, and one option per loan that opens that loan.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspScreensLegacyHomeMember(
    private val screens: KspScreens,
    private val layout: LinearLayout,
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        val item = j.getJSONObject("item")
        val m = item.getJSONObject("member")
        // If the reply is for another member, rendering stops with IllegalArgumentException before
        // any view is added.
        require(KspContract.integer(m, "id", 1L) == screens.context!!.member)
        screens.note(layout, "${m.getString("name")} · ${m.getString("member_no")}")
        val b = item.getJSONObject("balances")
        // Each pair maps a key in balances to its card label, and the amount is formatted with
        // KspRp.rp.
        listOf(
            "available" to "Saldo tersedia",
            "pokok" to "Simpanan pokok",
            "wajib" to "Simpanan wajib",
            "sukarela" to "Simpanan sukarela",
        ).forEach { (k, v) -> screens.cardText(layout, v, KspRp.rp(KspContract.integer(b, k))) }
        screens.note(layout, "Pokok/wajib bukan saldo bebas belanja. Angka diperoleh dari server; tidak berubah karena pencatatan offline.")
        screens.ui.add(layout, screens.ui.button("Ajukan / simulasi pinjaman") { screens.products() }, top = 16)
        screens.ui.option(layout, "PIN belanja", "Buat atau ubah PIN 6 angka untuk bayar saldo/kasbon di kasir", "card") { screens.pin() }
        val loans = records(item, "loans")
        // An empty loans list adds only this note, and no loan options follow.
        if (loans.isEmpty()) screens.note(layout, "Belum ada pinjaman atau riwayat pinjaman.")
        loans.forEach { loan ->
            require(KspContract.integer(loan, "member_id", 1L) == screens.context!!.member)
            screens.ui.option(layout, "Pinjaman #${KspContract.integer(loan, "id", 1L)}", "${label(loan, "status")} · ${KspRp.rp(KspContract.integer(loan, "outstanding_principal"))}", "wallet") {
                screens.loan(loan.getLong("id"))
            }
        }
    }
}
