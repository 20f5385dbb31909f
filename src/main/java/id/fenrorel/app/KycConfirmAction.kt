/*
 * Validates that both KYC photos are present and builds the submission body from seven text
 * fields. It then asks the member to confirm, and only on confirmation routes through `authorize`
 * to a `KycSendAction` carrying that prebuilt body.
 */
package id.fenrorel.app

import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class KycConfirmAction(
  private val k: KspKycInfo,
  private val nik: EditText,
  private val nama: EditText,
  private val tempat: EditText,
  private val tgl: EditText,
  private val alamat: EditText,
  private val kerja: EditText,
  private val gaji: EditText,
  private val anggota: KspAnggota,
) : () -> Unit {
  override fun invoke() {
    // A missing KTP photo or selfie throws an IllegalArgumentException with this message, so no
    // dialog appears.
    require(k.ktpAda && k.selfieAda) { "Ambil foto KTP dan selfie dulu." }
    // The trimmed field texts are joined with a control character so field boundaries stay
    // distinct, for example "a"+"bc" versus "ab"+"c". `sha` of this joined text feeds the one-time
    // key.
    val raw = listOf(nik, nama, tempat, tgl, alamat, kerja, gaji).joinToString("\u0001", transform = KycRawText)
    // The body is built before the dialog opens, so it reflects the field contents at the moment
    // of tapping.
    val body = KspKycInfo.kirim(
      nik.text.toString(), nama.text.toString(), tempat.text.toString(), tgl.text.toString(),
      alamat.text.toString(), kerja.text.toString(), gaji.text.toString(), anggota.once.key("kyc/kirim", anggota.sha(raw)))
    anggota.activity.showAppDialog(AlertDialog.Builder(anggota.activity).setTitle("Kirim data e-KYC?")
      .setMessage("Data dan foto akan diperiksa pengurus koperasi. Pastikan NIK dan nama sesuai KTP.")
      .setNegativeButton("Batal", null)
      .setPositiveButton("Kirim") {
        // Cancelling sends nothing.
        _, _ -> anggota.s.authorize("ksp.self", KycSendAction(anggota, body, nik))
      }.create())
  }
}
