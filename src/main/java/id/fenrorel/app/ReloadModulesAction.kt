/*
 * Click handler that asks the activity to reload its modules.
 */
package id.fenrorel.app

internal class ReloadModulesAction(private val ui: NativeUi) : () -> Unit {
            override fun invoke() {
                ui.activity.reloadModules()
            }
        }
