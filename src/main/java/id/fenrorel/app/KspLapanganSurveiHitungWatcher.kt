/*
 * After every edit, updates the sisa label by handing sisa, masuk and keluar to
 * KspLapangan.surveiFormHitung.
 */
package id.fenrorel.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

internal class KspLapanganSurveiHitungWatcher(
    private val lapangan: KspLapangan,
    private val sisa: TextView,
    private val masuk: EditText,
    private val keluar: EditText,
) : TextWatcher {
    /**
     * Only afterTextChanged does any work. This callback and onTextChanged are required by
     * TextWatcher and left empty.
     */
    override fun beforeTextChanged(
        t: CharSequence?,
        a: Int,
        b: Int,
        c: Int,
    ) {}

    override fun onTextChanged(
        t: CharSequence?,
        a: Int,
        b: Int,
        c: Int,
    ) {}

    /**
     * Both masuk and keluar are passed, not just the field that changed.
     */
    override fun afterTextChanged(s: Editable?) {
        KspLapangan.surveiFormHitung(lapangan, sisa, masuk, keluar)
    }
}
