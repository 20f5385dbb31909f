/*
 * Posts the prepared body to /akad/tandatangan. The body was fixed at tap time, so edits made
 * afterwards are not sent. The reply goes to the sign miss or done handler.
 */
package id.fenrorel.app

import android.widget.EditText
import org.json.JSONObject

internal class AkadSignRequestAction(
    private val anggota: KspAnggota,
    private val body: JSONObject,
    private val loan: Long,
    private val otp: EditText,
) : () -> Unit {
    override fun invoke() {
        anggota.s.request(
            "/akad/tandatangan",
            body,
            AkadSignMissHandler(anggota),
            AkadSignDoneHandler(anggota, loan, otp),
        )
    }
}
