package id.fenrorel.app

/**
 * Forwards every ApiReply it receives straight to miss, unchanged.
 */
internal class KycMissHandler(private val anggota: KspAnggota) : (ApiReply) -> Unit {
    override fun invoke(p1: ApiReply) {
        // KYC load failures go to the same shared miss handling.
        anggota.miss(p1)
    }
}
