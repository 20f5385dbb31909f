/*
 * Callback that hands the layout to lapangan.kirimSemua when invoked.
 */
package id.fenrorel.app

import android.widget.LinearLayout

internal class AntreanKirim(private val lapangan: KspLapangan, private val layout: LinearLayout) : () -> Unit {
    override fun invoke() = lapangan.kirimSemua(layout)
}
