/*
 * Parses the KYC reply and renders it into the given layout through renderKyc, passing null as the
 * third argument.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

internal class KycLoadHandler(
    private val anggota: KspAnggota,
    private val layout: LinearLayout,
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        anggota.renderKyc(layout, KspKycInfo.parse(j), null)
    }

}
