/*
 * A reply handler that ignores the outcome of a delivered request.
 */
package id.fenrorel.app

internal object DeliveredReply : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {}
}
