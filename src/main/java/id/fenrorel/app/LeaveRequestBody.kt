package id.fenrorel.app

import org.json.JSONObject

/** Leave-create request body: explicit start/end dates, half_day fixed to
 *  "none", and a trimmed reason. */
object LeaveRequestBody {
    /**
     * Dates and type key are sent exactly as given; only the reason is trimmed.
     */
    fun build(typeKey: String, start: String, end: String, reason: String): JSONObject =
        JSONObject().put("type_key", typeKey).put("start_date", start)
            .put("end_date", end).put("half_day", "none")
            .put("reason", reason.trim())
}
