package id.fenrorel.app

import android.widget.LinearLayout

/**
 * Does the same as KspLapanganDokumen1: passes cam, out, isi and jenis unchanged.
 */
internal class KspLapanganDokumen21(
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
