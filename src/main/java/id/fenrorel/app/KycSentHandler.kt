/*
 * On a successful KYC submission, marks the one-time key done, clears the NIK field, and redraws
 * the e-KYC page from the server reply.
 */
package id.fenrorel.app

import android.widget.EditText
import org.json.JSONObject

class KycSentHandler(
  private val anggota: KspAnggota,
  private val nik: EditText,
) : (JSONObject) -> Unit {
  override fun invoke(j: JSONObject) {
    // Uses the same "kyc/kirim" name that `KycConfirmAction` passed to `once.key`.
    anggota.once.done("kyc/kirim")
    nik.setText("")
    anggota.renderKyc(anggota.s.page("e-KYC"), KspKycInfo.parse(j), "Data terkirim. Menunggu verifikasi pengurus.")
  }
}
