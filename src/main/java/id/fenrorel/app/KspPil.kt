/*
 * Builds a styled TextView through NativeUi: 12f text in the pair's first colour, a ui.shape
 * background from its second, and 10 by 4 dp padding.
 */
package id.fenrorel.app

import android.widget.TextView

object KspPil {
    fun buat(ui: NativeUi, teks: String, warna: Pair<Int, Int>): TextView = ui.text(teks, 12f, warna.first, true).apply {
        background = ui.shape(warna.second, 999, if (warna.first == -4971752) warna.first else 0)
        setPadding(ui.dp(10), ui.dp(4), ui.dp(10), ui.dp(4))
    }
}
