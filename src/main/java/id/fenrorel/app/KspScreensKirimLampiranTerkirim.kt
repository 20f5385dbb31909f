/*
 * Maps a list of JSON records through KspLampiran.terkirim, passing item id and the JSON object j.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class KspScreensKirimLampiranTerkirim(
    private val id: String,
    private val j: JSONObject,
) : (List<JSONObject>) -> List<JSONObject> {
    override fun invoke(it: List<JSONObject>) = KspLampiran.terkirim(it, id, j)
}
