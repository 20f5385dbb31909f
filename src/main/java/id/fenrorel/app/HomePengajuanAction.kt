/*
 * Calls anggota.pengajuan when invoked and holds no state of its own.
 */
package id.fenrorel.app

internal class HomePengajuanAction(private val anggota: KspAnggota) : () -> Unit {
    override fun invoke() {
        anggota.pengajuan()
    }

}
