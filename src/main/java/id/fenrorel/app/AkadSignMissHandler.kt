/*
 * Passes the ApiReply from an unsuccessful signing on to anggota.miss.
 */
package id.fenrorel.app

internal class AkadSignMissHandler(private val anggota: KspAnggota) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        anggota.miss(r)
    }
}
