/*
 * Opens the loan with the given active loan's id through anggota.s.loan.
 */
package id.fenrorel.app

internal class HomeLoanAction(private val anggota: KspAnggota, private val aktif: KspPinjamanAktif) : () -> Unit {
    override fun invoke() {
        anggota.s.loan(aktif.id)
    }

}
