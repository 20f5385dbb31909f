/*
 * Tracks the upload state of attachments on locally stored deposit rows, where each row is a
 * JSONObject identified by client_id. siap selects the pending rows whose deposit the server has
 * already taken, and body builds the upload request for such a row. terkirim, ditolak and gagal
 * each return a new list in which only the matching row is replaced by an updated copy made
 * through toString, so the input rows are not modified. permanen treats statuses 409, 413 and 422
 * as permanent.
 */
package id.fenrorel.app

import org.json.JSONObject
import java.util.UUID

object KspLampiran {
    /**
     * Pending rows with any other local_status are counted by menunggu but are not returned here.
     */
    fun siap(rows: List<JSONObject>): List<JSONObject> = rows.filter {
        it.optString("local_lampiran") == "pending" &&
            it.optString("local_status") in setOf("accepted", "duplicate")
    }

    fun menunggu(rows: List<JSONObject>): Int =
        rows.count { it.optString("local_lampiran") == "pending" }

    fun body(row: JSONObject): JSONObject {
        require(row.optString("local_status") in setOf("accepted", "duplicate")) {
            "Lampiran dikirim sesudah setoran diterima server."
        }
        // getString throws when local_lampiran_key is absent.
        val key = row.getString("local_lampiran_key")
        // Throws if the idempotency key is not a valid UUID
        UUID.fromString(key)
        return JSONObject()
            .put("client_id", row.getString("client_id"))
            .put("idempotency_key", key)
            .apply {
                // optString yields an empty string for absent fields, so a missing note or photo
                // is left out of the body.
                val note = row.optString("local_note")
                if (note.isNotBlank()) put("note", note)
                val foto = row.optString("local_foto")
                if (foto.isNotBlank()) put("foto_base64", foto)
            }
    }

    fun terkirim(rows: List<JSONObject>, clientId: String, reply: JSONObject): List<JSONObject> {
        // An item lacking client_id defaults to the expected id and passes, while a different
        // client_id fails.
        require(reply.opt("ok") == true)
        val item = reply.optJSONObject("item")
        if (item != null) {
            require(item.optString("client_id", clientId) == clientId) { "Jawaban lampiran tidak sesuai." }
        }
        return rows.map { row ->
            if (row.getString("client_id") != clientId) return@map row
            JSONObject(row.toString()).apply {
                put("local_lampiran", "sent")
                remove("local_foto")
                remove("local_lampiran_err")
                if (item != null) {
                    // optLong gives 0 for a missing or non-numeric id, so no id is stored then.
                    val id = item.optLong("id")
                    if (id > 0L) put("local_lampiran_id", id)
                }
            }
        }
    }

    fun permanen(status: Int): Boolean = status in setOf(409, 413, 422)

    fun ditolak(rows: List<JSONObject>, clientId: String, alasan: String): List<JSONObject> =
        rows.map { row ->
            if (row.getString("client_id") != clientId) return@map row
            JSONObject(row.toString()).apply {
                put("local_lampiran", "rejected")
                // The reason is cut to its first 200 characters.
                put("local_lampiran_err", alasan.take(200))
                remove("local_foto")
            }
        }

    fun gagal(rows: List<JSONObject>, clientId: String, alasan: String): List<JSONObject> =
        rows.map { row ->
            if (row.getString("client_id") != clientId) return@map row
            // The state stays pending and the photo is kept, and the attempt counter goes from
            // absent to 1, then 1 to 2.
            JSONObject(row.toString()).apply {
                put("local_lampiran_err", alasan.take(200))
                put("local_lampiran_coba", optInt("local_lampiran_coba", 0) + 1)
            }
        }
}
