/*
 * Finishes a successful signing: it marks the sign key done, clears the OTP field and reloads the
 * agreement for the loan with a success message.
 */
package id.fenrorel.app

import android.widget.EditText
import org.json.JSONObject

internal class AkadSignDoneHandler(
    private val anggota: KspAnggota,
    private val loan: Long,
    private val otp: EditText,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        anggota.once.done("akad/ttd/$loan")
        otp.setText("")
        KspAkadBody.hasil(r)
        anggota.akad(loan, "Akad ditandatangani.")
    }

}
