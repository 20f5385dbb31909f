/*
 * Applies one keypad key to the active PIN input. Hapus pops a character, Bersihkan clears the
 * input, and any other key pushes its first character.
 */
package id.fenrorel.app

import kotlin.jvm.internal.Ref

internal class PinKeyPress(
    private val k: String,
    private val inputs: List<KspPinInput>,
    private val active: Ref.IntRef,
) : () -> Unit {
    override fun invoke() {
        when (k) {
            "Hapus" -> inputs[active.element].pop()
            "Bersihkan" -> inputs[active.element].clear()
            else -> {
                // After the push, a complete input moves focus forward. With three inputs, index 2
                // stays where it is.
                inputs[active.element].push(k[0])
                // Move on to the next field once this one is full.
                if (inputs[active.element].complete && active.element < inputs.lastIndex) active.element++
            }
        }
    }
}
