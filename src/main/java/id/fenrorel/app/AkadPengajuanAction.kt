/*
 * Calls anggota.pengajuan; the signed agreement's status button uses it.
 */
package id.fenrorel.app

internal class AkadPengajuanAction(private val anggota: KspAnggota) : () -> Unit {
    override fun invoke() {
        anggota.pengajuan()
    }
}
