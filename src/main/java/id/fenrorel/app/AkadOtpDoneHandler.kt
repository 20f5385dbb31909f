/*
 * Completes a successful OTP request: it marks the loan's once-key done and reports either where
 * the code was sent or that the server could not send it. It then puts the OTP button on cooldown.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class AkadOtpDoneHandler(
    private val anggota: KspAnggota,
    private val loan: Long,
    private val otpBtn: Ref.ObjectRef<TextView>,
) : (JSONObject) -> Unit {
    override fun invoke(r: JSONObject) {
        // The name "akad/otp/<loan>" must match the one AkadOtpRequestAction uses to get the key.
        anggota.once.done("akad/otp/$loan")
        val o = KspAkadOtp.parse(r)
        if (o.terkirim) anggota.s.ok("OTP dikirim ke ${o.kirimKe}${if (o.kedaluwarsa == null) "" else ", berlaku sampai ${o.kedaluwarsa}"}.")
        else anggota.s.error("OTP dibuat tetapi pengirim pesan server belum aktif. Hubungi pengurus.")
        // The delay from ulangDetik is clamped to 0..600; for example 900 becomes 600 and -5
        // becomes 0.
        anggota.cooldown(
            otpBtn.element ?: throw UninitializedPropertyAccessException("lateinit property otpBtn has not been initialized"),
            o.ulangDetik.toInt().coerceIn(0, 600),
        )
    }

}
