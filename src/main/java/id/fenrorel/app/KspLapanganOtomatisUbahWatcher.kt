package id.fenrorel.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

class KspLapanganOtomatisUbahWatcher internal constructor(
    private val input: EditText,
    private val t: TextView,
) : TextWatcher {
    override fun afterTextChanged(e: Editable?) {
                    // Text set while the field lacks focus, such as an automatic fill, leaves the
                    // label unchanged.
                    if (input.hasFocus()) t.text = "diubah manual"
                }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) = Unit
}
