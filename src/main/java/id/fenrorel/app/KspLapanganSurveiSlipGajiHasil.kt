/*
 * Handles a slip-reading result: gaji_bersih, or gaji_pokok as a fallback, goes through
 * KspDokumen.rupiah, and a value fills masuk and is marked with lapangan.otomatis.
 */
package id.fenrorel.app

import android.widget.EditText
import android.widget.LinearLayout

/** Jaring pengaman pembaca slip: isian tetap bisa diketik manual. */
internal class KspLapanganSurveiSlipGajiHasil(
    private val lapangan: KspLapangan,
    private val masuk: EditText,
    private val layout: LinearLayout,
) : (KspDokumenHasil) -> Unit {
    override fun invoke(h: KspDokumenHasil) {
        // The fallback applies only when gaji_bersih gives null from the map. A present but
        // unreadable value yields a null from rupiah and leads to the error, not to gaji_pokok.
        val bersih = KspDokumen.rupiah(
            h.data["gaji_bersih"] ?: h.data["gaji_pokok"],
        )
        if (bersih != null) {
            masuk.setText(bersih.toString())
            lapangan.otomatis(layout, masuk)
        } else lapangan.s.error(
            "Penghasilan tidak terbaca dari foto. Isi manual.",
        )
    }
}
