/*
 * Tapping a PIN box writes its index into the shared IntRef to make it the active field, then
 * redraws every label, head and box.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PinBoxClick(
    private val active: Ref.IntRef,
    private val index: Int,
    private val labels: List<String>,
    private val heads: List<TextView>,
    private val boxes: List<TextView>,
    private val inputs: List<KspPinInput>,
) : () -> Unit {
    override fun invoke() {
        active.element = index
        PinLayout.refresh(labels, heads, active, boxes, inputs)
    }
}
