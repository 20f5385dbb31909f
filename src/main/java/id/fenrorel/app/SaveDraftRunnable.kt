/*
 * Runnable wrapper that calls screens.saveDraft when run.
 */
package id.fenrorel.app

internal class SaveDraftRunnable(
    private val screens: IChatScreens,
) : Runnable {
    override fun run() = screens.saveDraft()
}
