/*
 * Wraps one call to SynchronizeModulesStep.runSynchronizeStep as a Runnable, fixing all ten
 * arguments at construction so a later run uses those values, not the activity's current state.
 */
package id.fenrorel.app

/*
 * Runs one module synchronization step with the state captured when it was posted.
 */
class MainActivitySyncRunnable(
    private val activity: MainActivity,
    private val index: Int,
    private val lifecycle: Long,
    private val epoch: Long,
    private val session: String,
    private val reply: ApiReply?,
    private val offerBiometric: Boolean,
    private val finalRefresh: Boolean,
    private val failure: String?,
    private val snapshotVerified: Boolean,
) : Runnable {
    override fun run() {
        // Arguments pass in declaration order, so reordering could swap same-typed values such as
        // lifecycle and epoch.
        SynchronizeModulesStep.runSynchronizeStep(
            activity,
            index,
            lifecycle,
            epoch,
            session,
            reply,
            offerBiometric,
            finalRefresh,
            failure,
            snapshotVerified,
        )
    }
}
