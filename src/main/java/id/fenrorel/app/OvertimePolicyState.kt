/*
 * Maps an API reply to the policy UI state, checking status codes before success so a 404 or 405
 * is classified even when the reply failed, and parsing the payload only for successful replies.
 */
package id.fenrorel.app

/** UI state of the overtime attachment policy. */
sealed class OvertimePolicyState {
    object Loading : OvertimePolicyState()
    data class Ready(val policy: OvertimePolicy) : OvertimePolicyState()

    /** The server answered 404 or 405 without a message: no attachment policy is offered. */
    object Unsupported : OvertimePolicyState()

    data class Failed(val message: String) : OvertimePolicyState()

    companion object {
        fun from(reply: ApiReply): OvertimePolicyState = when {
            // Must precede the next branch, which would otherwise report this 404 as Unsupported.
            reply.status == 404 && !(reply.json.opt("message") as? String).isNullOrBlank() ->
                Failed(reply.error ?: "Lampiran lembur belum dapat dipakai untuk akun ini.")

            reply.status == 404 || reply.status == 405 -> Unsupported

            !reply.success -> Failed(reply.error ?: "Batas lampiran belum dapat dimuat. Muat ulang.")

            else -> OvertimePolicy.parse(reply.payload)?.let(::Ready)
                ?: Failed("Kebijakan lampiran dari server tidak valid. Muat ulang atau laporkan ke admin.")
        }
    }
}
