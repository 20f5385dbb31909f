package id.fenrorel.app

import android.widget.EditText
import android.widget.TextView

/** Kirim isi kolom (ketikan atau hasil suara) ke asisten. */
internal class AsistenTanya(
    private val lapangan: KspLapangan, private val q: EditText, private val layar: String,
    private val st: TextView,
) : () -> Unit {
    /**
     * Reads the field at invoke time, so text typed or dictated afterwards is what gets sent.
     */
    override fun invoke() = lapangan.tanya(q.text.toString(), layar, st)
}
