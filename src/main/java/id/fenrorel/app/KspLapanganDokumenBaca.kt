/*
 * A callback given a base64 document photo: it clears the output, notes which kind of document is
 * being read and posts it to /dokumen/baca, with the reply handled by KspLapanganDokumenBacaBalas.
 */
package id.fenrorel.app

import android.widget.LinearLayout

internal class KspLapanganDokumenBaca(
    private val out: LinearLayout,
    private val lapangan: KspLapangan,
    private val jenis: String,
    private val isi: ((KspDokumenHasil) -> Unit)?,
) : (String) -> Unit {
    override fun invoke(b64: String) {
        out.removeAllViews()
        lapangan.note(out, "Membaca ${KspDokumen.JENIS[jenis]}…")
        lapangan.s.peek("/dokumen/baca", KspDokumen.badan(jenis, b64),
            KspLapanganDokumenBacaBalas(out, lapangan, jenis, isi))
    }
}
