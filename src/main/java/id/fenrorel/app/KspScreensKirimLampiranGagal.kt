/*
 * Maps a list of JSON records through KspLampiran.gagal, passing item id and the error text from
 * KspContract.safeError(reply).
 */
package id.fenrorel.app

import org.json.JSONObject

internal class KspScreensKirimLampiranGagal(
    private val id: String,
    private val reply: ApiReply,
) : (List<JSONObject>) -> List<JSONObject> {
    override fun invoke(it: List<JSONObject>) =
        KspLampiran.gagal(it, id, KspContract.safeError(reply))
}
