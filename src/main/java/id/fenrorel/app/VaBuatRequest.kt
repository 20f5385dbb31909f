/*
 * Sends the built body to /va/buat with the VaBuatMissHandler and VaBuatSuccessHandler callbacks.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class VaBuatRequest(private val anggota: KspAnggota, private val b: JSONObject) : () -> Unit {
    override fun invoke() =
        anggota.s.request("/va/buat", b, VaBuatMissHandler(anggota), VaBuatSuccessHandler(anggota))
}
