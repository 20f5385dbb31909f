/*
 * Dismisses the dialog first, then gives screens.withQueue a discard action for the job and a
 * refresh callback.
 */
package id.fenrorel.app

import android.app.Dialog

internal class FsmDismissAndDiscard(
    private val dlg: Dialog, private val screens: FsmScreens,
    private val job: FsmJob,
) : () -> Unit {
    override fun invoke() {
        dlg.dismiss()
        screens.withQueue(FsmDiscardJobAction(job), FsmRefreshAfterQueue(screens))
    }
}
