/*
 * Refreshes the shown screen after a discard and ignores ok.
 */
package id.fenrorel.app

internal class QueueCardDiscardDone(private val screens: FsmScreens) : (Boolean) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") ok: Boolean) = screens.refreshShown()
}
