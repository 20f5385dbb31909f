/*
 * Plays a short fade-and-rise entry animation on a view. It does nothing when animations are
 * turned off system-wide.
 */
package id.fenrorel.app

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator

object Motion {
    /** Animasi masuk singkat: view memudar masuk sambil bergeser naik sedikit. */
    fun enter(view: View) {
        if (!ValueAnimator.areAnimatorsEnabled()) return
        // Six dp converted to pixels.
        val distance = 6f * view.resources.displayMetrics.density
        // The start state is set before animating, so the view does not flash in its final
        // position.
        view.alpha = 0f
        view.translationY = distance
        view.animate().alpha(1f).translationY(0f).setDuration(220L).setInterpolator(DecelerateInterpolator()).start()
    }
}
