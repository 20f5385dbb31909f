package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Ketuk bintang i: isi nilai (i+1) dan lukis ulang bintang + label. */
internal class FsmStarPick(
    private val nilai: Ref.IntRef, private val i: Int,
    private val starViews: List<TextView>, private val starLabel: TextView,
    private val screens: FsmScreens,
) : () -> Unit {
    override fun invoke() {
        // i is zero-based, so tapping the first star stores 1 and the fifth stores 5.
        nilai.element = i + 1
        FsmScreens.renderBastPaint(starViews, starLabel, nilai, screens)
    }
}
