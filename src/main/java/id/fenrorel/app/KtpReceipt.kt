/*
 * Checks and copies the server's reply to a KTP upload. Parsing fails unless "ok" and
 * state.ktp_done are both true and "ai" is a boolean; a missing data or employee object becomes
 * empty.
 */
package id.fenrorel.app

import org.json.JSONObject

data class KtpReceipt(
    val ai: Boolean,
    val employee: JSONObject,
    val data: JSONObject,
    val state: JSONObject,
    val score: Int?,
    val sizeKb: Int?,
    val note: String) {
    companion object {
        fun parse(j: JSONObject): KtpReceipt {
            require(j.opt("ok") == true &&
                j.optJSONObject("state")?.opt("ktp_done") == true) {
                "Penerimaan KTP belum dikonfirmasi. Periksa status sebelum mencoba lagi."
            }
            val ai = j.opt("ai")
            require(ai is Boolean)
            val data = j.optJSONObject("data") ?: JSONObject()
            val employee = j.optJSONObject("employee") ?: JSONObject()
            // A score outside 0 to 100 or not numeric is dropped to null, and a negative size is
            // dropped likewise.
            val score = (j.opt("name_score") as? Number)?.toInt()?.takeIf { it in 0..100 }
            val size = (j.opt("size_kb") as? Number)?.toInt()?.takeIf { it >= 0 }
            // The toString round trip gives the receipt its own JSONObject copies, separate from
            // the response object.
            return KtpReceipt(
                j.getBoolean("ai"), JSONObject(employee.toString()),
                JSONObject(data.toString()),
                JSONObject(j.getJSONObject("state").toString()),
                score, size, j.label("note", fallback = ""))
        }
    }
}
