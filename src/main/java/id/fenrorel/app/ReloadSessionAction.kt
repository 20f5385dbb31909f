/*
 * Deferred action that reloads the session by calling loadSession.
 */
package id.fenrorel.app

internal class ReloadSessionAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.loadSession()
    }
}
