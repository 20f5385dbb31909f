/*
 * Decides from a bootstrap JSON payload which state the native ISP screen shows, and checks
 * request paths against fixed patterns. The state function runs ordered checks, and the first one
 * that applies returns its state string. The path helpers share no state and each returns a
 * boolean.
 */
package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

/** Pure gate logic for the native ISP screens, driven by the bootstrap payload. */
object IspGate {
    /** Key of the gated native screen in the module's screens list. */
    const val SCREEN = "isp.isp_teknisi"

    /**
     * Captures the task id as 1 to 18 digits with no leading zero, so it always fits a Long; for
     * example, /api/v1/tasks/42/location/start gives 42.
     */
    private val TRACK = Regex("^/api/v1/tasks/([1-9][0-9]{0,17})/location(/start|/stop)?$")
    /**
     * The optional width has 2 to 4 digits with no leading zero, so ?w=80 passes and ?w=5 fails.
     */
    private val PHOTO = Regex("^/api/v1/tiket/[1-9][0-9]{0,17}/foto/[1-9][0-9]{0,17}(\\?w=[1-9][0-9]{1,3})?$")

    /** Screen state; any failure while reading the payload yields "hidden". */
    fun state(bootstrap: JSONObject?, assigned: Boolean): String = runCatching {
        evaluate(bootstrap, assigned)
    }.getOrDefault("hidden")

    private fun evaluate(bootstrap: JSONObject?, assigned: Boolean): String {
        bootstrap ?: return "hidden"
        val isp = objects(bootstrap.optJSONArray("modules")).firstOrNull { it.opt("key") == "isp" }
            ?: return "hidden"
        if (isp.opt("company_enabled") != true) return "hidden"
        // A missing or null reason_code passes on; a non-string one stays hidden.
        val reason = when (val raw = isp.opt("reason_code")) {
            null, JSONObject.NULL -> null
            else -> raw as? String ?: return "hidden"
        }
        when (reason) {
            null, "", "ROLE_NOT_ALLOWED" -> Unit
            "SUBSCRIPTION_EXPIRED" -> return "subscription"
            else -> return "hidden"
        }
        // Maintenance is checked after the reason, so an expired subscription takes precedence,
        // and before the link check, so unlinked users still see it.
        if (isp.opt("availability") == "maintenance") return "maintenance"
        val self = bootstrap.optJSONObject("self_service")
        if (self == null || self.opt("linked") != true) return "hidden"
        val screens = objects(isp.optJSONArray("screens"))
        val screen = screens.any { it.opt("key") == SCREEN }
        val semua = bootstrap.optJSONObject("persona")?.optJSONArray("semua")
        val persona = semua != null && (0 until semua.length()).any { semua.opt(it) == "teknisi" }
        // Any one of the three is enough, so assigned opens the screen even when the payload
        // grants neither a screen nor a persona.
        return if (screen || persona || assigned) "ready" else "hidden"
    }

    /** A GET of the own-task list, query string ignored. */
    fun isOwnTaskListPath(path: String, method: String): Boolean =
        method == "GET" && path.substringBefore('?') == "/api/v1/tasks"

    /** Whether the reply's tasks contain at least one ticket-sourced row. */
    fun hasTicketRows(reply: JSONObject?): Boolean = runCatching {
        reply != null && objects(reply.optJSONArray("tasks")).any { it.opt("sumber") == "tiket" }
    }.getOrDefault(false)

    fun isTicketTask(task: JSONObject?): Boolean = task?.opt("sumber") == "tiket"

    /** A query-less POST to a task location endpoint whose task id is tracked. */
    fun trackAllows(path: String, method: String, tracked: Set<Long>): Boolean {
        if (method != "POST" || path.contains('?')) return false
        // /start, /stop and the bare path share this check, and the id must be in the tracked set
        // as a Long.
        val id = TRACK.matchEntire(path)?.groupValues?.get(1)?.toLongOrNull() ?: return false
        return tracked.contains(id)
    }

    fun photoAllows(path: String): Boolean = PHOTO.matches(path)

    /**
     * Entries that are not objects are dropped, and a null array gives an empty list.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        array?.let { (0 until it.length()).mapNotNull { i -> it.optJSONObject(i) } }.orEmpty()
}
