/*
 * Button action that starts a document photo through lapangan.ambil with its camera area, output,
 * fill callback and kind.
 */
package id.fenrorel.app

import android.widget.LinearLayout

internal class KspLapanganDokumenFotoTombol(
    private val jenis: String,
    private val lapangan: KspLapangan,
    private val cam: LinearLayout,
    private val out: LinearLayout,
    private val isi: (KspDokumenHasil) -> Unit,
) : () -> Unit {
    override fun invoke() {
        lapangan.ambil(cam, out, isi, jenis)
    }
}
