/*
 * Records the value as login input, persists the choice, then shows login.
 */
package id.fenrorel.app

internal class ScanIdentityAction(private val activity: MainActivity, private val value: String) : () -> Unit { override fun invoke() {
        activity.recordLoginInput(value)
        activity.persistLoginChoice()
        activity.showLogin()
    } }
