/*
 * Runs a keypad action and redraws the PIN layout only while these inputs are still the screen's
 * current pinInputs. The identity check ignores taps from an input set that has been replaced.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PinKeyAction(
    private val inputs: List<KspPinInput>,
    private val screens: KspScreens,
    private val action: () -> Unit,
    private val labels: List<String>,
    private val heads: List<TextView>,
    private val active: Ref.IntRef,
    private val boxes: List<TextView>,
) : () -> Unit {
    override fun invoke() {
        if (inputs === screens.pinInputs) {
            action()
            PinLayout.refresh(labels, heads, active, boxes, inputs)
        }
    }
}
