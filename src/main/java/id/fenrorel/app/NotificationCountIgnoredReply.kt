/*
 * Reply callback that discards each reply it receives without effect.
 */
package id.fenrorel.app

internal object NotificationCountIgnoredReply : (ApiReply) -> Unit { override fun invoke(p: ApiReply) = Unit }
