/*
 * Calls anggota.lainnya when invoked and holds no state of its own.
 */
package id.fenrorel.app

internal class HomeLainnyaAction(private val anggota: KspAnggota) : () -> Unit {
    override fun invoke() {
        anggota.lainnya()
    }

}
