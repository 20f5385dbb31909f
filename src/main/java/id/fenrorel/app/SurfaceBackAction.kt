/*
 * Click handler that triggers the activity's back navigation.
 */
package id.fenrorel.app

internal class SurfaceBackAction(private val ui: NativeUi) : () -> Unit {
                override fun invoke() {
                    ui.activity.back()
                }
            }
