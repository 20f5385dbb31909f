/*
 * Builds a loan repayment request from the typed amount and the selected method. It then asks the
 * user to confirm posting it to /loans/repay with ksp.self.
 */
package id.fenrorel.app

import android.widget.EditText

internal class KspScreensLoanRepay(
    private val id: Long,
    private val amount: EditText,
    private val methods: List<String>,
    private val method: NativeForm.Selection,
    private val screens: KspScreens,
) : () -> Unit {
    override fun invoke() {
        val p = KspContract.repay(
            id,
            KspNominal.parse(amount.text.toString()),
            methods.getOrNull(method.index) ?: throw IllegalArgumentException("Pilih metode."),
        )
        // The prompt reads amount and method back from p, so it shows exactly what the request
        // carries.
        screens.confirm(
            "Bayar ${KspRp.rp(p.getLong("amount"))} melalui ${p.getString("method")}? QRIS tetap pending sampai server memverifikasi.",
            "/loans/repay",
            p,
            "ksp.self",
        )
    }
}
