/*
 * Parses the gateway info, shows its sandbox transfer and PPOB fees as a note, then requests /va.
 * VaListHandler gets this info so its create-VA form can offer info.bank. LayananVaMissHandler is
 * passed as the other callback.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class GatewayInfoHandler(private val anggota: KspAnggota, private val layout: LinearLayout) : (JSONObject) -> Unit {
    override fun invoke(gi: JSONObject) {
        val info = KspGatewayInfo.parse(gi)
        anggota.note(layout, "Biaya sandbox: transfer ${KspRp.rp(info.feeTransfer)} · PPOB ${KspRp.rp(info.feePpob)}. Tidak ada uang nyata yang berpindah.")
        // GET /va → daftar VA + form buat VA sandbox.
        anggota.s.request("/va", null, LayananVaMissHandler(anggota), VaListHandler(anggota, layout, info))
    }
}
