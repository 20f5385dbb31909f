/*
 * Calls anggota.s.products when invoked and holds no state of its own.
 */
package id.fenrorel.app

internal class HomeProductsAction(private val anggota: KspAnggota) : () -> Unit {
    override fun invoke() {
        anggota.s.products()
    }

}
