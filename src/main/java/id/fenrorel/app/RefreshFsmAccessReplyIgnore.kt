/*
 * Block-bodied handler that drops whatever ApiReply reaches it, with no side effects.
 */
package id.fenrorel.app

internal object RefreshFsmAccessReplyIgnore : (ApiReply) -> Unit {
    override fun invoke(reply: ApiReply) {
    }
}
