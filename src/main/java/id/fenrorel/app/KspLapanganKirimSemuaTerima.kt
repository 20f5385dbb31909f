package id.fenrorel.app

import org.json.JSONObject

internal class KspLapanganKirimSemuaTerima(
    private val id: String,
    private val reply: ApiReply,
) : (List<JSONObject>) -> List<JSONObject> {
    /**
     * Applies KspKunjungan.terima to this client_id using the reply JSON.
     */
    override fun invoke(antre: List<JSONObject>): List<JSONObject> {
        return KspKunjungan.terima(antre, id, reply.json)
    }
}
