/*
 * Holds a validated origin, tenant and user, and serializes them into a JSON object.
 */
package id.fenrorel.app

import org.json.JSONObject

/** Lingkup tenant+user+origin. */
data class KspScope(val origin: String, val tenant: Long, val user: Long) {
    init {
        // Rejects non-https origins and non-positive ids by throwing IllegalArgumentException.
        require(origin.startsWith("https://") && tenant > 0 && user > 0)
    }

    fun wire(): JSONObject = JSONObject().put("origin", origin).put("tenant", tenant).put("user", user)
}
