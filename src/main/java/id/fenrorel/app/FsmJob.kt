/*
 * One queued ticket action with its retry bookkeeping. json writes absent ref and error as
 * JSONObject.NULL, so every key is always present. needs collects the body values that
 * FsmQueue.isRef accepts as references.
 */
package id.fenrorel.app

import org.json.JSONException
import org.json.JSONObject

data class FsmJob(
    val id: String, val ticketId: Long, val action: String, val body: JSONObject,
    val ref: String? = null, val label: String = "", val createdAt: Long = 0, val attempts: Int = 0,
    val error: String? = null, val failed: Boolean = false,
) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("ticket_id", ticketId).put("action", action).put("body", body)
        .put("ref", ref ?: JSONObject.NULL).put("label", label).put("created_at", createdAt)
        .put("attempts", attempts).put("error", error ?: JSONObject.NULL).put("failed", failed)

    /**
     * Only top-level string values are checked; nested objects and arrays are skipped, and
     * repeated references collapse in the set.
     */
    fun needs(): Set<String> = body.keys().asSequence()
        .mapNotNull { (body.opt(it) as? String)?.takeIf(FsmQueue.Companion::isRef) }
        .toSet()
}
