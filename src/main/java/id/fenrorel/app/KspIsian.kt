package id.fenrorel.app

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText

// Isian formulir bersama untuk menu KSP.
object KspIsian {

    /**
     * Text color for previews flagged as errors.
     */
    private const val GALAT = -4971752

    /**
     * Isian NOMINAL dengan pratinjau hidup: [KspPratinjau] di bawah isian menampilkan
     * hasil [KspNominal.pratinjau] tiap kali teks berubah.
     */
    fun nominal(f: NativeForm, label: String, value: String = ""): EditText {
        val ui = f.ui
        val e = f.text(label, value).apply {
            // Hanya angka serta pemisah "." dan "," yang diizinkan.
            keyListener = DigitsKeyListener.getInstance("0123456789.,")
            // setRawInputType only changes the keyboard and keeps the digit key listener;
            // setInputType would replace it.
            setRawInputType(InputType.TYPE_CLASS_PHONE)
        }
        val pv = KspPratinjau(f.activity).apply {
            textSize = 12f; setTextColor(ui.muted); includeFontPadding = false
            // A polite live region lets screen readers announce each preview change.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        ui.add(f.body, pv, mb = 4)
        fun segar(t: String) {
            val txt = KspNominal.pratinjau(t)
            pv.text = txt
            // Pratinjau yang tidak diawali "Rp" atau "−Rp" ditandai sebagai galat.
            val salah = txt.isNotEmpty() && !txt.startsWith("Rp") && !txt.startsWith("\u2212Rp")
            pv.setTextColor(if (salah) GALAT else ui.muted)
            pv.visibility = if (txt.isEmpty()) View.GONE else View.VISIBLE
        }
        // Renders the preview for a prefilled value before any edit.
        segar(value)
        e.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, p: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, p: Int) {}
            override fun afterTextChanged(s: Editable?) { segar(s?.toString().orEmpty()) }
        })
        return e
    }
}
