/*
 * Passes the ApiReply from an unsuccessful OTP request on to anggota.miss.
 */
package id.fenrorel.app

internal class AkadOtpMissHandler(private val anggota: KspAnggota) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        anggota.miss(r)
    }
}
