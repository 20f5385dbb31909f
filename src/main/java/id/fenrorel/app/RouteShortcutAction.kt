/*
 * Click handler that navigates the activity to the route string it was built with.
 */
package id.fenrorel.app

internal class RouteShortcutAction(private val ui: NativeUi, private val route: String) : () -> Unit {
            override fun invoke() {
                ui.activity.navigate(route)
            }
        }
