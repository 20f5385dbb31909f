/*
 * A no-argument callback that resends the collateral rows in sisa for loanId. If screens reports
 * busy, it only shows a wait message. Otherwise it removes the ulang view from layout and calls
 * kirimAgunan after ksp.self authorization.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class KspScreensKirimAgunanRemove(
    private val screens: KspScreens,
    private val layout: LinearLayout,
    private val ulang: Ref.ObjectRef<TextView>,
    private val loanId: Long,
    private val sisa: List<KspAgunan.Baris>,
) : () -> Unit {
    override fun invoke() {
        if (screens.busy) {
            screens.info("Sedang diproses, tunggu sebentar.")
            return
        }
        // The ulang view must be set before this runs, since a null element throws
        // UninitializedPropertyAccessException.
        layout.removeView(
            ulang.element ?: throw UninitializedPropertyAccessException("lateinit property ulang has not been initialized")
        )
        screens.authorize("ksp.self") { screens.kirimAgunan(layout, loanId, sisa) }
    }
}
