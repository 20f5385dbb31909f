/*
 * A no-argument function object that calls notifikasi on screens.kritis.
 */
package id.fenrorel.app

internal class KspScreensHomeNotifikasi(
    private val screens: KspScreens,
) : () -> Unit {
    override fun invoke() = screens.kritis.notifikasi()
}
