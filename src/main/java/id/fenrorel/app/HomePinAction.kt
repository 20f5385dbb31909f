/*
 * Calls anggota.s.pin when invoked and holds no state of its own.
 */
package id.fenrorel.app

internal class HomePinAction(private val anggota: KspAnggota) : () -> Unit {
    override fun invoke() {
        anggota.s.pin()
    }

}
