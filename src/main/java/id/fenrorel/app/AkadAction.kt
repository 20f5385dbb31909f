/*
 * Invoking this runs anggota.akad with the held pengajuan's loanId.
 */
package id.fenrorel.app

internal class AkadAction(private val anggota: KspAnggota, private val p: KspPengajuan) : () -> Unit {
    override fun invoke() = anggota.akad(p.loanId)
}
