/*
 * Menu action that opens the shopping PIN screen through screens.pin.
 */
package id.fenrorel.app

internal class KspScreensCardPinAction(private val screens: KspScreens) : () -> Unit {
    override fun invoke() {
        screens.pin()
    }
}
