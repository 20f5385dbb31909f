/*
 * Click handler that triggers the activity's back navigation.
 */
package id.fenrorel.app

internal class SurfaceInnerBackAction(private val ui: NativeUi) : () -> Unit {
                    override fun invoke() {
                        ui.activity.back()
                    }
                }
