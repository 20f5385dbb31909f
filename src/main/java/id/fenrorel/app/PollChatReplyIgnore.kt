/*
 * Reply handler that discards any ApiReply passed to it; it holds no state, so one object serves.
 */
package id.fenrorel.app

internal object PollChatReplyIgnore : (ApiReply) -> Unit {
    override fun invoke(reply: ApiReply) {
    }
}
