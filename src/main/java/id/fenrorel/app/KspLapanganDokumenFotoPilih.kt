package id.fenrorel.app

import android.widget.LinearLayout

/**
 * Does the same as KspLapanganDokumenFotoTombol: passes cam, out, isi and jenis unchanged.
 */
internal class KspLapanganDokumenFotoPilih(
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
