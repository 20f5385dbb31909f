package id.fenrorel.app

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/**
 * Vertical layout that caps its measured width at 84% of the available width, so a short message
 * does not stretch across the whole screen.
 */
internal class ChatBubbleLayout(context: Context) : LinearLayout(context) {
    init { orientation = VERTICAL }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = View.MeasureSpec.getSize(widthMeasureSpec)
        // 1000 px available gives at most 840 px; the floor keeps the cap at least 1.
        val capped = (available * 0.84f).toInt().coerceAtLeast(1)
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(capped, View.MeasureSpec.AT_MOST), heightMeasureSpec)
    }
}
