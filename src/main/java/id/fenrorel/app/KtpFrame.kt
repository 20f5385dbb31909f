package id.fenrorel.app

/**
 * Geometri bingkai KTP, terpisah dari View.
 */
object KtpFrame {
    const val RATIO = 1.586
    data class Box(val left: Double, val top: Double, val width: Double, val height: Double)

    fun box(width: Double, height: Double): Box {
        require(width > 0 && height > 0 && width.isFinite() && height.isFinite())
        // Lebar diutamakan; kalau tingginya tak muat, skala ke tinggi.
        val w = minOf(width * 0.86, height * 0.86 * RATIO)
        /**
         * A 1000×400 view gives w = min(860, 545.6) = 545.6 and h = 344, so height limits.
         */
        val h = w / RATIO
        return Box((width - w) / 2.0, (height - h) / 2.0, w, h)
    }
}
