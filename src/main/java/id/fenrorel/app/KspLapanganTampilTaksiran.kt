/*
 * When invoked, takes taksiran_nilai from KspLapangan.tampilHasil(hasil, fields).data, formats it
 * with KspDokumen.rupiah and hands it to productsDari.
 */
package id.fenrorel.app

import android.widget.EditText

internal class KspLapanganTampilTaksiran(val lapangan: KspLapangan, val hasil: KspDokumenHasil, val fields: LinkedHashMap<String, EditText>) : () -> Unit {
    override fun invoke() {
        // A null taksiran_nilai reaches rupiah as null.
        lapangan.s.productsDari(KspDokumen.rupiah(KspLapangan.tampilHasil(hasil, fields).data["taksiran_nilai"]), null)
    }
}
