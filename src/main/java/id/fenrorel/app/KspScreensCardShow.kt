/*
 * Renders the member card from a server reply. The returned item must belong to the signed-in
 * member. Then the name, member number, QR and a shopping-PIN option are added to layout b.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KspScreensCardShow(private val screens: KspScreens, private val b: LinearLayout) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        val item = j.getJSONObject("item")
            // Throws if the id differs from the current member, so another member's card is never
            // drawn. The !! also throws when context is null.
            require(KspContract.integer(item, "id", 1) == screens.context!!.member)
            screens.cardText(b, item.getString("name"), item.getString("member_no"))
            val qrString = item.getString("qr_string")
            screens.qr(b, qrString, "QR kartu anggota saya")
            screens.note(b, "Tunjukkan QR ke kasir. Ini identitas kartu, bukan token masuk atau bukti saldo.")
            screens.ui.option(b, "PIN belanja", "Kasir meminta PIN ini untuk bayar dengan saldo atau kasbon", "card", KspScreensCardPinAction(screens))
    }
}
