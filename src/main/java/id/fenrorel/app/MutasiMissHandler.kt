/*
 * Used for the mutasi page request, and hands the ApiReply to anggota.miss.
 */
package id.fenrorel.app

internal class MutasiMissHandler(private val anggota: KspAnggota) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) = anggota.miss(r)
}
