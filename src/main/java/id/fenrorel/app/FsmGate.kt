/*
 * Whitelists FSM API paths per HTTP method and sorts responses into four access states. allows
 * permits GET of meta, of the ticket list with an optional page query, or of a single ticket, and
 * POST of a fixed set of ticket actions. access maps a status and body to a state, and
 * dutyEligible adds a role check on top of READY.
 */
package id.fenrorel.app

import org.json.JSONObject

object FsmGate {
    const val READY = "ready"
    const val HIDDEN = "hidden"
    const val RETRY = "retry"
    const val SESSION = "session"
    /**
     * IDs have 1 to 18 digits with no leading zero, so they always fit in a Long.
     */
    private const val ID = "[1-9][0-9]{0,17}"
    private val TICKET = Regex("/api/v1/fsm/tickets/$ID")
    private val ACTION = Regex("/api/v1/fsm/tickets/$ID/(depart|checkin|evidence|checklist|submit|bast|bukti)")
    private val LIST_QUERY = Regex("page=[1-9][0-9]{0,5}")
    private val SAFE = Regex("[A-Za-z0-9/_?=-]+")

    fun allows(path: String, method: String): Boolean {
        // "/api/v1/fsm/tickets?page=2" passes this check, but dots, '%', '&', spaces or a second
        // '?' fail it.
        if (path.length > 120 || !SAFE.matches(path) || "//" in path || path.count { it == '?' } > 1) return false
        val q = path.substringBefore('?')
        val s = if ('?' in path) path.substringAfter('?') else null
        return when (method) {
            "GET" -> (q == "/api/v1/fsm/meta" && s == null) ||
                (q == "/api/v1/fsm/tickets" && (s == null || LIST_QUERY.matches(s))) ||
                (TICKET.matches(q) && s == null)
            "POST" -> ACTION.matches(q) && s == null
            else -> false
        }
    }

    // Auth failure ends the session; other failures and missing bodies are retryable; anything unexpected or inconsistent hides the module.
    fun access(status: Int, json: JSONObject?): String = runCatching {
        when (status) {
            401 -> SESSION
            403, 404 -> HIDDEN
            in 200..299 -> {
                if (json == null) RETRY
                else if (json.opt("ok") == false) HIDDEN
                else if (json.has("aktif") && json.opt("aktif") != true) HIDDEN
                else json.optJSONObject("capabilities")?.let {
                    // Only a JSON boolean true counts; the string "true" hides the module.
                    if (it.opt("field") == true) READY else HIDDEN
                } ?: HIDDEN
            }
            else -> RETRY
        }
    }.getOrDefault(HIDDEN)

    /**
     * Calling access with 200 reuses its body checks. A "technician" role qualifies, otherwise a
     * "roles" array holding "technician" does. A "vendor_lead" role counts only when no roles
     * array exists.
     */
    fun dutyEligible(json: JSONObject?): Boolean = runCatching {
        access(200, json) == READY && when (json?.optString("role")) {
            "technician" -> true
            else -> json?.optJSONArray("roles")?.let { roles ->
                (0 until roles.length()).any { roles.opt(it) == "technician" }
            } ?: (json?.optString("role") == "vendor_lead")
        }
    }.getOrDefault(false)
}
