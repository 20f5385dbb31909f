/*
 * Handles a tap on the OTP button: if fx.tolak rejects the tap for that button, nothing happens;
 * otherwise it asks for ksp.self authorization and then runs the OTP request for this loan.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class AkadOtpClickAction(
    private val anggota: KspAnggota,
    private val otpBtn: Ref.ObjectRef<TextView>,
    private val loan: Long,
) : () -> Unit {
    override fun invoke() {
        val fx = anggota.s.fx
        // The holder must already contain the button, or this throws.
        if (fx.tolak(otpBtn.element ?: throw UninitializedPropertyAccessException("lateinit property otpBtn has not been initialized"))) return
        anggota.s.authorize("ksp.self", AkadOtpRequestAction(anggota, loan, otpBtn))
    }
}
