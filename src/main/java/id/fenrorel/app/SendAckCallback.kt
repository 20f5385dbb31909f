package id.fenrorel.app

import org.json.JSONObject

/** Menyampaikan keputusan server kembali ke penyimpanan lokal dan layar. */
internal class SendAckCallback(
    private val screens: KspScreens,
    private val eligible: List<JSONObject>,
    private val ids: Set<String>
) : (JSONObject) -> Unit {
    override fun invoke(reply: JSONObject) {
        // Ack comes first so the redraw, attachment send and summary see the updated statuses.
        screens.store.ack(eligible, reply)
        screens.queue()
        screens.kirimLampiran()
        // Ringkasan hasil dihitung dari status lokal catatan yang baru dikirim.
        screens.store.rows()
            .filter {
                // Only the records in this send count toward the summary.
                ids.contains(it.optString("client_id"))
            }
            .map {
                // A record without local_status counts as pending.
                it.optString("local_status", "pending")
            }
            .let(KspFxSpec::hasilSinkron).also { (jenis, teks) ->
                when (jenis) {
                    KspFxSpec.Jenis.OK -> screens.ok(teks)
                    KspFxSpec.Jenis.GALAT -> screens.error(teks)
                    else -> screens.info(teks)
                }
            }
    }
}
