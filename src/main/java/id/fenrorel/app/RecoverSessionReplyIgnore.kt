/*
 * Expression-bodied handler that ignores the ApiReply it receives and returns Unit.
 */
package id.fenrorel.app

internal object RecoverSessionReplyIgnore : (ApiReply) -> Unit {
    override fun invoke(reply: ApiReply) = Unit
}
