/*
 * Handles the document-reading reply. It shows the parsed result, a sample result from KspDemo
 * when the server has no reader, or a message, then hands the result to isi through
 * lapangan.tampil.
 */
package id.fenrorel.app

import android.widget.LinearLayout

internal class KspLapanganDokumenBacaBalas(
    private val out: LinearLayout,
    private val lapangan: KspLapangan,
    private val jenis: String,
    private val isi: ((KspDokumenHasil) -> Unit)?,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        out.removeAllViews()
        val hasil = if (r.success) {
            // A success that does not parse shows only a note asking for manual entry, and nothing
            // is filled.
            runCatching { KspDokumen.parse(r.json) }.getOrElse {
                lapangan.note(out, "Hasil tidak terbaca. Isi manual.")
                return
            }
        } else if (r.status == 404) {
            // A 404 means the reader is missing, so a demo banner and KspDemo's sample for this
            // kind stand in.
            lapangan.demo(out, "Demo/Sandbox — pembaca dokumen belum ada di server")
            KspDemo.dokumen(jenis)
        } else {
            lapangan.note(out, KspPesan.dari(r))
            return
        }
        // The reply's own demo flag also shows the banner.
        if (r.json.optBoolean("demo")) lapangan.demo(out)
        lapangan.tampil(out, hasil, isi)
    }
}
