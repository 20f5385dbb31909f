/*
 * Calls anggota.kyc when invoked and holds no state of its own.
 */
package id.fenrorel.app

internal class HomeKycAction(private val anggota: KspAnggota) : () -> Unit {
    override fun invoke() {
        anggota.kyc()
    }

}
