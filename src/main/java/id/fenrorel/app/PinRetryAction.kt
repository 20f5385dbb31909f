/*
 * Same busy guard as opening: shows a notice while busy, otherwise reopens the PIN screen.
 */
package id.fenrorel.app

internal class PinRetryAction(private val screens: KspScreens) : () -> Unit {
    override fun invoke() {
        if (screens.busy) {
            screens.info("Sedang diproses, tunggu sebentar.")
        } else {
            screens.pin()
        }
    }
}
