/*
 * Settles one pending outgoing message from the submit reply. A confirmed own message moves from
 * the outbox into the loaded messages, plays the send sound and triggers a refetch and a chat
 * refresh. Any other result marks the pending entry failed with an error. In both cases the outbox
 * is persisted and the view is redrawn.
 */
package id.fenrorel.app

import android.content.Context

internal class SubmitCallback(
    private val screens: IChatScreens,
    private val pending: IChatPending,
) : (ApiReply) -> Unit {
    override fun invoke(result: ApiReply) {
        screens.pendingSending = false
        // Both success and ok == true are required, and a parse error counts as unconfirmed.
        val submitted = if (result.success && result.json.opt("ok") == true) {
            runCatching { IChatMessage.parse(result.json.getJSONObject("message"), pending.room) }.getOrNull()
        } else null
        if (submitted?.mine == true) {
            screens.outbox.confirmed(pending.clientId)
            screens.loaded[submitted.id] = submitted
            screens.persistOutbox()
            screens.forceLatest = true
            ChatSounds.sent(screens.activity, screens.activity.chatCompany(), screens.activity.chatUser(), pending.room, submitted.id)
            screens.fetch(false)
            screens.activity.chatRefresh()
        } else {
            pending.state = "failed"
            pending.error = result.error ?: "Belum dikonfirmasi. ID pengiriman tetap sama saat mencoba lagi."
            screens.persistOutbox()
        }
        // Passes true only after a confirmed own message.
        screens.redraw(submitted?.mine == true)
    }
}
