/*
 * Invoking this calls anggota.kyc with no arguments.
 */
package id.fenrorel.app

internal class KycAction(private val anggota: KspAnggota) : () -> Unit {
    override fun invoke() = anggota.kyc()
}
