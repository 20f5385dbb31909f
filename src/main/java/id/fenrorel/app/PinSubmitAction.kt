/*
 * Checks the entered PINs and, if they are valid, clears every field and authorizes a request that
 * sets the PIN. The revealed digits are wiped on every path.
 */
package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class PinSubmitAction(
    private val screens: KspScreens,
    private val inputs: List<KspPinInput>,
    private val st: KspPinStatus,
    private val active: Ref.IntRef,
    private val labels: List<String>,
    private val heads: List<TextView>,
    private val boxes: List<TextView>,
) : () -> Unit {
    override fun invoke() {
        // Nothing happens while busy or when these inputs are stale.
        if (screens.busy || inputs !== screens.pinInputs) return
        val parts = inputs.map { it.reveal() }
        try {
            val old = if (st.needsOld) parts[0] else null
            // The last two inputs are always the new PIN and its repeat, and with needsOld the
            // first input is the old PIN. Three inputs give old 0, new 1 and repeat 2.
            val newPin = parts[parts.size - 2]
            val repeat = parts.last()
            runCatching { KspPin.validate(st.needsOld, old, newPin, repeat) }.onFailure {
                // On failure only the new-PIN fields are cleared. Focus goes to field 1 if the
                // kept old PIN is well formatted, otherwise to field 0.
                inputs.drop(if (st.needsOld) 1 else 0).forEach { item -> item.clear() }
                active.element = if (st.needsOld && KspPin.format(parts[0])) 1 else 0
                PinLayout.refresh(labels, heads, active, boxes, inputs)
                screens.error(it.message ?: KspPin.MSG_FORMAT)
                return
            }
            val body = KspPin.body(newPin, old)
            // The fields are cleared before authorize, so no digits stay on screen while the
            // request runs.
            inputs.forEach { item -> item.clear() }
            active.element = 0
            PinLayout.refresh(labels, heads, active, boxes, inputs)
            screens.authorize("ksp.self", PinSubmitRequest(screens, body, st))
        } finally {
            // Wipe the revealed digits whatever the outcome.
            parts.forEach { item -> item.fill('\u0000') }
        }
    }
}
