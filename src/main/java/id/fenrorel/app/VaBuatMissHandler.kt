/*
 * Passed for the /va/buat request, and hands the ApiReply to anggota.miss.
 */
package id.fenrorel.app

internal class VaBuatMissHandler(private val anggota: KspAnggota) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) = anggota.miss(r)
}
