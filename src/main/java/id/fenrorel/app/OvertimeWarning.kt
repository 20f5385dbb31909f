/*
 * Turns a string "peringatan" field into display text through OwnTaskTime.serverText. A missing or
 * non-string field gives null.
 */
package id.fenrorel.app

import org.json.JSONObject

object OvertimeWarning {
    fun from(json: JSONObject): String? {
        val raw = json.opt("peringatan") as? String ?: return null
        return OwnTaskTime.serverText(JSONObject().put("error", raw))
    }
}
