/*
 * Click handler that passes the bell view to NativeUi.notificationDropdown.
 */
package id.fenrorel.app

import android.widget.FrameLayout

internal class BellAction(private val ui: NativeUi, private val bell: FrameLayout) : () -> Unit {
            override fun invoke() {
                ui.notificationDropdown(bell)
            }
        }
