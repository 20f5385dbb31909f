package id.fenrorel.app

import org.json.JSONObject
import java.util.Base64

/** Body-builder akad: permintaan OTP lalu tanda tangan, dengan validasi
 *  input (OTP 6 digit, png valid, setuju). */
object KspAkadBody {
    /** Body permintaan OTP untuk pinjaman [loan]. */
    fun otp(loan: Long, key: String): JSONObject {
        require(loan > 0)
        return JSONObject().put("loan_id", loan).put("idempotency_key", key)
    }

    /** Body tanda tangan — ttd_png_base64 + otp 6 digit + setuju + kunci. */
    fun tandatangan(
        loan: Long,
        otp: String,
        png: ByteArray,
        setuju: Boolean,
        key: String,
    ): JSONObject {
        require(loan > 0)
        // The whole string must be exactly six ASCII digits.
        require(Regex("[0-9]{6}").matches(otp)) { "Kode OTP 6 angka." }
        require(setuju) { "Centang persetujuan akad." }
        require(KspTtd.validPng(png)) { "Tanda tangan belum valid. Gambar ulang." }
        // setuju is always sent as true because the require above passed. The PNG uses standard
        // Base64 with padding and no line breaks.
        return JSONObject()
            .put("loan_id", loan)
            .put("otp", otp)
            .put("ttd_png_base64", Base64.getEncoder().encodeToString(png))
            .put("setuju", true)
            .put("idempotency_key", key)
    }

    /** Ekstrak bukti (hash dokumen, waktu tanda tangan) dari respons;
     *  gagal bila akad belum ditandatangani. */
    fun hasil(j: JSONObject): Pair<String, String> {
        val it = kspbItem(j)
        require(it.getString("status") == "ditandatangani") { "Akad belum ditandatangani." }
        // status and dokumen_hash must be present or getString throws; a missing signing time
        // becomes an empty string.
        return it.getString("dokumen_hash") to it.optString("ditandatangani_at", "")
    }
}
