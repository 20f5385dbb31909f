/*
 * Pairs an HTTP status with its JSON body; success needs 2xx and no error, and payload prefers the
 * data object.
 */
package id.fenrorel.app

import org.json.JSONObject

data class ApiReply(val status: Int, val json: JSONObject, val error: String? = null) {
    val success get() = status in 200..299 && error == null
    val errorCode get() = json.label(arrayOf("error_code", "code"), "")
    val payload get() = json.optJSONObject("data") ?: json
}
