/*
 * Builds the signing body from the current form values when the sign button is tapped, then sends
 * it after ksp.self authorization.
 */
package id.fenrorel.app

import android.widget.CheckBox
import android.widget.EditText
import java.util.Base64

internal class AkadSignClickAction(
    private val ttd: KspTtdView,
    private val otp: EditText,
    private val loan: Long,
    private val setuju: CheckBox,
    private val anggota: KspAnggota,
) : () -> Unit {
    override fun invoke() {
        // The signature points are turned into PNG bytes here, and those bytes go into both the
        // body and the key.
        val png = KspTtd.bounded(ttd.points())
        val code = otp.text.toString().trim()
        val body = KspAkadBody.tandatangan(
            loan,
            code,
            png,
            setuju.isChecked,
            anggota.once.key("akad/ttd/$loan", anggota.sha("$code|${Base64.getEncoder().encodeToString(png)}")),
        )
        anggota.s.authorize("ksp.self", AkadSignRequestAction(anggota, body, loan, otp))
    }
}
