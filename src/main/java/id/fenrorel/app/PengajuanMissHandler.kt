/*
 * Forwards each ApiReply given to it straight to anggota.miss.
 */
package id.fenrorel.app

internal class PengajuanMissHandler(private val anggota: KspAnggota) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) = anggota.miss(r)
}
