/*
 * Layout change listener that forwards every callback to layoutChange on the screens, with the old
 * and new bounds plus the layout, kerja, text view and anchor it holds.
 */
package id.fenrorel.app

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

internal class FsmScreensLayoutListener(
    private val layout: FrameLayout, private val kerja: FsmKerja, private val textView: TextView,
    private val anchor: View, private val screens: FsmScreens
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View?, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) = screens.layoutChange(layout, kerja, textView, anchor, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
}
