package id.fenrorel.app

/**
 * Forwards every ApiReply it receives straight to miss, unchanged.
 */
class KycMissHandler(private val receiver: KspAnggota) : (ApiReply) -> Unit {
  override fun invoke(r: ApiReply) = receiver.miss(r)
}
