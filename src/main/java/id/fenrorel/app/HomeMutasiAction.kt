/*
 * Calls anggota.mutasi when invoked and holds no state of its own.
 */
package id.fenrorel.app

internal class HomeMutasiAction(private val anggota: KspAnggota) : () -> Unit {
    override fun invoke() {
        anggota.mutasi()
    }

}
