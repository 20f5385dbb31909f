/*
 * Passes an ApiReply on to anggota.miss unchanged.
 */
package id.fenrorel.app

internal class KycMissHandler(private val anggota: KspAnggota) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        anggota.miss(r)
    }
}
