/*
 * Sends the prebuilt KYC body to "/kyc/kirim", passing separate handlers for a failed reply and a
 * successful reply.
 */
package id.fenrorel.app

import android.widget.EditText
import org.json.JSONObject

class KycSendAction(
  private val anggota: KspAnggota,
  private val body: JSONObject,
  private val nik: EditText,
) : () -> Unit {
  override fun invoke() = anggota.s.request(
    "/kyc/kirim",
    body,
    KycMissHandler(anggota),
    KycSentHandler(anggota, nik),
  )
}
