/*
 * Clears the signature pad it was built with each time it is invoked.
 */
package id.fenrorel.app

internal class AkadClearTtdAction(private val ttd: KspTtdView) : () -> Unit {
    override fun invoke() {
        ttd.clear()
    }
}
