/*
 * Action that shows the collector's offline view in layout b through collectorOffline.
 */
package id.fenrorel.app

import android.widget.LinearLayout

internal class KspScreensCollectorOffline(private val screens: KspScreens, private val b: LinearLayout) : () -> Unit {
    override fun invoke() {
        collectorOffline(screens, b)
    }
}
