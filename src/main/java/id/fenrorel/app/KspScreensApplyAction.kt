/*
 * Submits a loan application once the member confirms it. It rejects a blank purpose and builds
 * the payload with applicationPayload. It then asks screens.confirm to post to /loans/apply, with
 * KspScreensApplicationKirimAgunan as the follow-up that sends the collateral.
 */
package id.fenrorel.app

import android.widget.EditText
import org.json.JSONObject

internal class KspScreensApplyAction(private val purpose: EditText, private val agunan: () -> List<KspAgunan.Baris>, private val screens: KspScreens, private val amount: EditText, private val tenors: List<Int>, private val product: JSONObject, private val batas: KspTier.Batas?, private val tenorPilih: NativeForm.Selection?, private val tenorIsi: EditText?) : () -> Unit {
    override fun invoke() {
        // This is checked before anything is built, so a blank purpose throws
        // IllegalArgumentException with this message and no confirmation appears.
        require(purpose.text.toString().isNotBlank()) { "Isi tujuan pinjaman." }
            // The collateral supplier is read once here, so the row count shown in the message
            // matches the list handed to the follow-up.
            val daftar = agunan()
            val p = applicationPayload(amount, tenors, product, batas, screens, purpose, tenorPilih, tenorIsi)
            screens.confirm(
                "Ajukan pinjaman ${KspRp.rp(p.getLong("principal"))} untuk ${p.getLong("tenor_months")} bulan?" +
                    (if (daftar.isEmpty()) "" else "\nAgunan: ${daftar.size} baris (dikirim sesudah pengajuan tersimpan)."),
                "/loans/apply", p, "ksp.self", KspScreensApplicationKirimAgunan(daftar, screens)
            )
    }
}
