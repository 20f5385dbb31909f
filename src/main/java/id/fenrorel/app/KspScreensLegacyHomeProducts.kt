/*
 * A no-argument callback that opens the product list through screens.products.
 */
package id.fenrorel.app

private class KspScreensLegacyHomeProducts(
    private val screens: KspScreens,
) : () -> Unit {
    override fun invoke() = screens.products()
}
