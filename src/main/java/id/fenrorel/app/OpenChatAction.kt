/*
 * Opens the chat for the timeline's threadId, which is read at invocation rather than
 * construction.
 */
package id.fenrorel.app

internal class OpenChatAction(
    private val host: MainActivity,
    private val timeline: ChatTimeline,
) : () -> Unit {
    override fun invoke() {
        host.openChat(timeline.threadId)
    }
}
