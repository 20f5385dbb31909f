/*
 * A no-argument callback that opens the PIN screen through screens.pin.
 */
package id.fenrorel.app

private class KspScreensLegacyHomePin(
    private val screens: KspScreens,
) : () -> Unit {
    override fun invoke() = screens.pin()
}
