/*
 * Action that runs onPasswordGate through runOnUiThread, so any thread can invoke it.
 */
package id.fenrorel.app

internal class PasswordGateAction(private val activity: MainActivity) : () -> Unit { override fun invoke() = activity.runOnUiThread { activity.onPasswordGate() } }
