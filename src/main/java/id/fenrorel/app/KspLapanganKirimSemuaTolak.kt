package id.fenrorel.app

import org.json.JSONObject

internal class KspLapanganKirimSemuaTolak(
    private val id: String,
    private val reply: ApiReply,
) : (List<JSONObject>) -> List<JSONObject> {
    /**
     * Applies KspKunjungan.tolak to this client_id with the reply's message.
     */
    override fun invoke(antre: List<JSONObject>): List<JSONObject> {
        return KspKunjungan.tolak(antre, id, KspPesan.dari(reply))
    }
}
