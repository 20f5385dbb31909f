/*
 * Reply handler that ignores every reply, success or failure.
 */
package id.fenrorel.app

internal object MarkOpenedNotificationHandler : (ApiReply) -> Unit {
    override fun invoke(it: ApiReply) = Unit
}
