/*
 * Wraps a reply handler so that the finished call leaves the tracked calls, and the reply is
 * delivered only while its scope is still valid.
 */
package id.fenrorel.app

import kotlin.jvm.internal.Ref
import okhttp3.Call

internal class RequestCallback(
    private val currentCall: Ref.ObjectRef<Call?>,
    private val screens: IChatScreens,
    private val scope: Int,
    private val done: (ApiReply) -> Unit,
) : (ApiReply) -> Unit {
    override fun invoke(it: ApiReply) {
        currentCall.element?.let(screens.calls::remove)
        if (screens.scopeValid(scope)) done(it)
    }
}
