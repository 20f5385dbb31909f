/*
 * Restores the chat scroll position once, after the layout that follows a redraw. It either jumps
 * to the bottom and clears the unread-below count, or returns to an anchored row. It then ends the
 * restoring state and refreshes bottom-following, the latest marker and read acknowledgement.
 */
package id.fenrorel.app

import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

internal class RedrawLayoutListener(
    private val expectedEpoch: Int,
    private val screens: IChatScreens,
    private val expectedSerial: Int,
    private val toBottom: Boolean,
    private val saved: IChatScreens.ScrollAnchor?,
    private val oldY: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View?,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Detaching first makes the listener one-shot, even for a stale pass.
        view?.removeOnLayoutChangeListener(this)
        // Skip layouts that belong to an older epoch or render pass.
        if (expectedEpoch != screens.epoch || expectedSerial != screens.renderSerial || !screens.visible) return

        if (toBottom) {
            screens.scroll?.fullScroll(View.FOCUS_DOWN)
            screens.unreadBelow = 0
        } else {
            val row = saved?.let { anchor -> screens.timeline?.findViewWithTag<View>(anchor.tag) }
            // For example, row top 900 and offset 120 scroll to 780, which keeps the anchor in
            // place; if no row is found, oldY is used.
            screens.scroll?.scrollTo(0, row?.let { it.top - saved!!.offset } ?: oldY)
        }
        screens.restoringScroll = false
        screens.followBottom = screens.isBottom()
        screens.updateLatest()
        screens.ackVisible()
    }
}
