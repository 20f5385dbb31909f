/*
 * Handles a successful photo upload by marking that path done and redrawing e-KYC with a
 * path-specific message.
 */
package id.fenrorel.app

import org.json.JSONObject

class SendOkHandler(
  private val anggota: KspAnggota,
  private val path: String,
) : (JSONObject) -> Unit {
  override fun invoke(j: JSONObject) {
    anggota.once.done(path)
    // Any path other than "/kyc/ktp" gets the selfie message.
    anggota.renderKyc(anggota.s.page("e-KYC"), KspKycInfo.parse(j), if (path == "/kyc/ktp") "Foto KTP diterima server." else "Selfie diterima server.")
  }
}
