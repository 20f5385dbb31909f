/*
 * A no-argument function object that renders legacyHome into the captured layout.
 */
package id.fenrorel.app

import android.widget.LinearLayout

internal class KspScreensHomeLegacy(
    private val screens: KspScreens,
    private val layout: LinearLayout,
) : () -> Unit {
    override fun invoke() = screens.legacyHome(layout)
}
