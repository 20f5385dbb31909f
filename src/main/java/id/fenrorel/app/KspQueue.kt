/*
 * Tracks a local queue of JSON rows through a send cycle. Rows start as pending, markSending flags
 * the chosen ones, and wire builds the request body. acknowledge then applies the server's per-row
 * results. Rows whose outcome is unknown stay in sending. cekBody asks the server about them and
 * resolve settles them, while revert and retry move rows back to pending. Every transformation
 * reparses each row into a new JSONObject, so the caller's list and objects are left unchanged.
 */
package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object KspQueue {
    /**
     * Upper bound on rows per send. pending clamps its limit to it and wire rejects larger
     * batches.
     */
    const val BATCH = 100
    const val SENDING = "sending"
    /**
     * Rows without local_status count as pending. The limit is clamped, so 0 becomes 1 and 500
     * becomes 100.
     */
    fun pending(rows: List<JSONObject>, limit: Int = BATCH): List<JSONObject> =
        rows.filter { it.optString("local_status", "pending") == "pending" }.take(limit.coerceIn(1, BATCH))

    fun uncertain(rows: List<JSONObject>): List<JSONObject> =
        rows.filter { it.optString("local_status") == SENDING }

    /**
     * Only rows that are both listed and still pending flip. A row already in sending or accepted
     * keeps its status.
     */
    fun markSending(rows: List<JSONObject>, ids: Set<String>): List<JSONObject> =
        rows.map { source ->
            val row = JSONObject(source.toString())
            if (row.getString("client_id") in ids && row.optString("local_status", "pending") == "pending")
                row.put("local_status", SENDING)
            row
        }

    /**
     * Only rows currently in sending go back to pending, so rows that an acknowledgement has
     * already settled are not reopened.
     */
    fun revert(rows: List<JSONObject>, ids: Set<String>): List<JSONObject> =
        rows.map { source ->
            val row = JSONObject(source.toString())
            if (row.getString("client_id") in ids && row.optString("local_status") == SENDING)
                row.put("local_status", "pending")
            row
        }

    fun resolve(rows: List<JSONObject>, reply: JSONObject): List<JSONObject> {
        // The reply's ok must be exactly the boolean true. The results object is read from item
        // when present, otherwise from the reply itself.
        require(reply.opt("ok") == true); val item = reply.optJSONObject("item") ?: reply
        val allowed = uncertain(rows).map { it.getString("client_id") }.toSet()
        val statuses = mutableMapOf<String, JSONObject>()
        for (value in records(item, "items")) {
            val id = value.getString("client_id")
            // Each reported id must belong to a row currently in sending and may appear only once,
            // so a stray or repeated entry fails the whole reply.
            require(id in allowed && statuses.put(id, value) == null) { "Hasil cek tidak sesuai antrean." }
            require(value.getString("status") in setOf("diterima", "tidak_ada")) { "Status cek tidak dikenal." }
        }
        return rows.map { source ->
            val row = JSONObject(source.toString()); val value = statuses[row.getString("client_id")] ?: return@map row
            // A "diterima" row becomes accepted with a synthetic ack marked via "cek", carrying
            // receipt_id when it is present and not null. A "tidak_ada" row returns to pending so
            // it is sent again. Unreported rows are left as they are.
            if (value.getString("status") == "diterima") {
                row.put("local_status", "accepted")
                row.put("ack", JSONObject().put("client_id", value.getString("client_id"))
                    .put("status", "accepted").put("via", "cek")
                    .also { ack -> if (value.has("receipt_id") && !value.isNull("receipt_id")) ack.put("receipt_id", value.getLong("receipt_id")) })
            } else row.put("local_status", "pending")
            row
        }
    }

    fun cekBody(rows: List<JSONObject>): JSONObject =
        JSONObject().put("client_ids", JSONArray(uncertain(rows).take(200).map { it.getString("client_id") }))

    fun retry(rows: List<JSONObject>, id: String): List<JSONObject> =
        rows.map { source ->
            val row = JSONObject(source.toString())
            // Only a rejected row with this id is reopened. Its old ack is dropped so it looks
            // freshly queued.
            if (row.getString("client_id") == id && row.optString("local_status") == "rejected") {
                row.put("local_status", "pending"); row.remove("ack")
            }
            row
        }

    fun acknowledge(rows: List<JSONObject>, sent: List<JSONObject>, reply: JSONObject): List<JSONObject> {
        // Every result must name a row from the sent batch exactly once. The server's status is
        // stored as local_status, and the whole result object becomes the ack. Sent rows missing
        // from results keep their sending status.
        require(reply.opt("ok") == true); val results = reply.getJSONArray("results")
        val sentIds = sent.map { it.getString("client_id") }.toSet(); val seen = mutableSetOf<String>(); val acknowledgements = mutableMapOf<String, JSONObject>()
        for (index in 0 until results.length()) { val value = results.getJSONObject(index)
            val id = value.getString("client_id"); require(id in sentIds && seen.add(id)) { "Konfirmasi sinkron tidak sesuai batch." }
            require(value.getString("status") in setOf("accepted", "duplicate", "rejected"))
            acknowledgements[id] = value }
        return rows.map { source ->
            val row = JSONObject(source.toString()); val value = acknowledgements[row.getString("client_id")] ?: return@map row
            row.put("local_status", value.getString("status")); row.put("ack", value); row
        }
    }

    fun wire(rows: List<JSONObject>): JSONObject {
        require(rows.size in 1..BATCH)
        for (row in rows) { val id = row.getString("client_id")
            // The id must already be in canonical UUID text form, meaning parsing and printing it
            // gives back the same string. It must also equal idempotency_key.
            require(UUID.fromString(id).toString() == id && row.getString("idempotency_key") == id) { "Kunci antrean tidak cocok." }
            require(row.getString("method") == "cash"); KspContract.integer(row, "assignment_id", 1); KspContract.integer(row, "member_id", 1); KspContract.integer(row, "amount", 1) }
        // Local bookkeeping fields ("local_*" and "ack") are stripped before sending.
        return JSONObject().put("items", JSONArray(rows.map { JSONObject(it.toString()).also { copy -> copy.keys().asSequence().toList().filter { key -> key.startsWith("local_") || key == "ack" }.forEach(copy::remove) } }))
    }

    // A missing creation time falls back to a value far in the past, so it never counts as recent.
    fun similar(rows: List<JSONObject>, assignment: Long, operation: String, amount: Long, nowMs: Long): Boolean =
        rows.any {
            // A row matches when it was created 0 to 60 000 ms before nowMs, inclusive. For
            // example, 30 000 ms earlier matches, while a creation time in the future gives a
            // negative difference and does not.
            it.optLong("assignment_id") == assignment && it.optString("operation") == operation &&
                it.optLong("amount") == amount && nowMs - it.optLong("local_created_ms", Long.MIN_VALUE / 2) in 0..60_000
        }

    fun counts(rows: List<JSONObject>): Map<String, Int> =
        rows.groupingBy { it.optString("local_status", "pending") }.eachCount()
}
