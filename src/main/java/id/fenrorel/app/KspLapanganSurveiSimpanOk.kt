/*
 * On a successful save reply, calls lapangan.once.done for "/survei/simpan", then lapangan.ok with
 * a message picked by selesai.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class KspLapanganSurveiSimpanOk(val lapangan: KspLapangan, val selesai: Boolean) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        lapangan.once.done("/survei/simpan")
        lapangan.ok(if (selesai) "Survei selesai dan terkirim." else "Draf survei tersimpan.")
    }
}
