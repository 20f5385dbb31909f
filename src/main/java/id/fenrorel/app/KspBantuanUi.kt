package id.fenrorel.app

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.abs

/** Menyisipkan teks bantuan ke kolom formulir native yang hanya punya label judul
 *  dan langsung kolom input. Aman diulang. */
object KspBantuanUi {

    /**
     * Weak keys keep this set from holding on to containers that are no longer in use.
     */
    private val dijadwalkan: MutableSet<ViewGroup> =
        Collections.newSetFromMap(WeakHashMap<ViewGroup, Boolean>())

    /** Jadwalkan hanya satu kali per kontainer sampai post berikutnya dijalankan. */
    fun jadwal(parent: View?) {
        val g = parent as? LinearLayout ?: return
        // add() returns false while a post is already pending, so repeated calls cost one pass.
        if (!dijadwalkan.add(g)) return
        g.post {
            // Removing before the pass lets changes made during it schedule a new pass. Any error
            // is swallowed.
            dijadwalkan.remove(g)
            try { pasangSemua(g) } catch (e: Throwable) { /* best-effort */ }
        }
    }

    /** Telusuri seluruh pohon view dan pasang bantuan di setiap LinearLayout. */
    fun pasangSemua(v: View) {
        if (v is LinearLayout) pasang(v)
        if (v is ViewGroup) repeat(v.childCount) { pasangSemua(v.getChildAt(it)) }
    }

    /** Label formulir khas: TextView 12sp tebal berwarna redup, tidak bisa diklik,
     *  dan tidak kosong. */
    private fun label(v: View, muted: Int): Boolean =
        v is TextView && v !is EditText && v !is KspBantuanTeks && v !is KspPratinjau &&
            !v.isClickable && run {
            val sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, v.resources.displayMetrics)
            // The tolerance absorbs float rounding of the 12sp conversion to pixels.
            abs(v.textSize - sp) < 0.6f && v.typeface?.isBold == true &&
                v.currentTextColor == muted && v.text.isNotBlank()
        }

    private fun isian(v: View): Boolean =
        v is EditText || (v is TextView && v.isClickable) || (v is ViewGroup && (v.isClickable ||
            (v.childCount > 0 && v.getChildAt(0).let { it is TextView && it.isClickable })))

    /** Sisipkan baris bantuan di bawah setiap isian yang didahului label (setelah
     *  pratinjau bila ada), agar urutannya label -> isian -> bantuan. */
    fun pasang(g: LinearLayout, muted: Int = 0xFF637987.toInt()) {
        var i = 0
        // childCount is re-read each loop because addView grows it. The last child can't be a
        // label with a field after it.
        while (i < g.childCount - 1) {
                val l = g.getChildAt(i)
                if (label(l, muted) && isian(g.getChildAt(i + 1))) {
                    var j = i + 2
                    // Help goes after any previews. If j equals childCount, getChildAt returns
                    // null and the view is appended.
                    while (j < g.childCount && g.getChildAt(j) is KspPratinjau) j++
                    if (g.getChildAt(j) is KspBantuanTeks) {
                        // Help is already present, so repeated runs insert nothing twice.
                        i = j + 1
                        continue
                    }
                    val tv = l as TextView
                    val teks = KspBantuanKamus.teks(tv.text.toString())
                    g.addView(KspBantuanTeks(g.context).apply {
                        text = teks
                        textSize = 12f
                        setTextColor(muted)
                        includeFontPadding = false
                        typeface = Typeface.DEFAULT
                        setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics), 1f)
                    }, j, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, g.resources.displayMetrics).toInt()
                    })
                    // Screen readers then read the help together with the label.
                    tv.contentDescription = "${tv.text}. Bantuan: $teks"
                    i = j + 1
                    continue                    // lanjut dari bawah bantuan yang baru disisipkan
                }
                i++
        }
    }
}
