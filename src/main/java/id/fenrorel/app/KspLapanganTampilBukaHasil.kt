/*
 * Deferred action: when invoked, feeds the result of KspLapangan.tampilHasil(hasil, fields) to
 * isi.
 */
package id.fenrorel.app

import android.widget.EditText

private class KspLapanganTampilBukaHasil(val isi: (KspDokumenHasil) -> Unit, val hasil: KspDokumenHasil, val fields: LinkedHashMap<String, EditText>) : () -> Unit {
    override fun invoke() {
        isi(KspLapangan.tampilHasil(hasil, fields))
    }
}
