/*
 * Processes one reply in a sequential mark-all run. A stale run stops without a message, and a
 * failed reply ends the run with a count of marked items. A success cancels that notification on
 * the phone and moves on. The mutable index goes into MarkAllNotifications.next, so progress
 * carries from one step to the next.
 */
package id.fenrorel.app

import kotlin.jvm.internal.Ref

internal class MarkAllNotificationsNextHandler(
    private val activity: MainActivity,
    private val index: Ref.IntRef,
    private val ids: List<Long>,
    private val company: Long,
    private val user: Long,
    private val id: Long,
    private val generation: Int,
    private val token: String?,
    private val complete: Boolean
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        activity.runOnUiThread {
            if (!activity.markAllNotificationsValid(generation, company, user, token)) {
                activity.markingNotifications = false
                return@runOnUiThread
            }
            if (!r.success) {
                MarkAllNotifications.finish(
                    activity,
                    ids,
                    complete,
                    index,
                    generation,
                    company,
                    user,
                    token,
                    "${index.element} dari ${ids.size} berhasil ditandai. ${r.error ?: "Coba lagi."}"
                )
                return@runOnUiThread
            }
            PhoneNotifications.cancel(activity, company, user, id)
            // The index is bumped only after a success, so a failure on the third id reports 2
            // dari N.
            index.element++
            MarkAllNotifications.next(
                activity,
                index,
                ids,
                generation,
                company,
                user,
                token,
                complete
            )
        }
    }
}
