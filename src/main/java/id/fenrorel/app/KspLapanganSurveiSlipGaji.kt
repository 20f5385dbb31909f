package id.fenrorel.app

import android.widget.EditText
import android.widget.LinearLayout

/** Pembaca slip: foto diproses, kolom masuk terisi bila gaji terbaca. */
internal class KspLapanganSurveiSlipGaji(
    private val lapangan: KspLapangan,
    private val masuk: EditText,
    private val layout: LinearLayout,
) : () -> Unit {
    /**
     * Reads the photo as slip_gaji. The result fills masuk only when pay is found.
     */
    override fun invoke() = lapangan.dokumen("slip_gaji", KspLapanganSurveiSlipGajiHasil(lapangan, masuk, layout))
}
