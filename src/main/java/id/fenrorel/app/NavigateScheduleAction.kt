/*
 * Click handler that navigates the activity to the "Jadwal" route.
 */
package id.fenrorel.app

internal class NavigateScheduleAction(private val ui: NativeUi) : () -> Unit {
                        override fun invoke() {
                            ui.activity.navigate("Jadwal")
                        }
                    }
