/*
 * On success, calls once.done with the va/buat tag BuatVaAction keyed, then anggota.layanan.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class VaBuatSuccessHandler(private val anggota: KspAnggota) : (JSONObject) -> Unit {
    override fun invoke(x: JSONObject) {
        anggota.once.done("va/buat")
        anggota.layanan()
    }
}
