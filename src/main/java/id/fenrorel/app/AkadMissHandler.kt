package id.fenrorel.app

/**
 * Failed akad replies go to the shared miss handling; once.done is never called here.
 */
internal class AkadMissHandler(private val anggota: KspAnggota) : (ApiReply) -> Unit {
    override fun invoke(p1: ApiReply) {
        anggota.miss(p1)
    }
}
