/*
 * Passed for the /va request, and forwards the ApiReply to anggota.miss.
 */
package id.fenrorel.app

internal class LayananVaMissHandler(private val anggota: KspAnggota) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) = anggota.miss(r)
}
