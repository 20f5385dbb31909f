/*
 * Posts an OTP request for one loan to /akad/otp with a once-key named after the loan, sending the
 * reply to AkadOtpMissHandler or AkadOtpDoneHandler.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class AkadOtpRequestAction(
    private val anggota: KspAnggota,
    private val loan: Long,
    private val otpBtn: Ref.ObjectRef<TextView>,
) : () -> Unit {
    override fun invoke() {
        anggota.s.request(
            "/akad/otp",
            KspAkadBody.otp(loan, anggota.once.key("akad/otp/$loan", loan.toString())),
            AkadOtpMissHandler(anggota),
            AkadOtpDoneHandler(anggota, loan, otpBtn),
        )
    }
}
