/*
 * A no-argument callback that calls kirimAgunan again with the same layout, loanId and remaining
 * rows in sisa.
 */
package id.fenrorel.app

import android.widget.LinearLayout

private class KspScreensKirimAgunanRetry(
    private val screens: KspScreens,
    private val layout: LinearLayout,
    private val loanId: Long,
    private val sisa: List<KspAgunan.Baris>,
) : () -> Unit {
    override fun invoke() = screens.kirimAgunan(layout, loanId, sisa)
}
