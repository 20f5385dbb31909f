package id.fenrorel.app

internal class KycMissHandler(private val anggota: KspAnggota) : (ApiReply) -> Unit {
    override fun invoke(p1: ApiReply) {
        // KYC load failures go to the same shared miss handling.
        anggota.miss(p1)
    }
}
