/*
 * Forwards any ApiReply it receives unchanged to anggota.miss.
 */
package id.fenrorel.app

internal class LayananGatewayMissHandler(private val anggota: KspAnggota) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) = anggota.miss(r)
}
