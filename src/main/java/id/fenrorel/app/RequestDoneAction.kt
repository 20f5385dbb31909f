package id.fenrorel.app

import org.json.JSONObject

/** Menyampaikan isi JSON balasan ke pemanggil. */
internal class RequestDoneAction(
    private val done: (JSONObject) -> Unit,
    private val reply: ApiReply
) : () -> Unit {
    /**
     * Only the JSON body is passed on; the reply status is not.
     */
    override fun invoke() = done(reply.json)
}
