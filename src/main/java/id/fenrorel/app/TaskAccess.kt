/*
 * Builds task access flags from the "tasks" object of a JSON object and decides whether a task API
 * request may be sent. parse reads the flags, and allows matches the path and HTTP method against
 * fixed route patterns, each gated by one or more flags.
 */
package id.fenrorel.app

import org.json.JSONObject

/** Resolved task visibility and ability gates. */
data class TaskAccess(
    val enabled: Boolean, val pro: Boolean, val team: Boolean, val manage: Boolean,
    val driver: Boolean = false, val own: Boolean = false,
    val ownMaxDays: Int = OwnTaskContract.DEFAULT_MAX_DAYS,
) {
    /** Whether the given route and HTTP method are allowed by these gates. */
    fun allows(path: String, method: String): Boolean {
        // Disabled access denies every route, whatever the other flags are.
        if (!enabled) return false
        val safePath = path.substringBefore('?')
        val query = path.substringAfter('?', "")
        if (method == "GET") return when {
            safePath == "/api/v1/tasks" -> true
            // Ids must start with 1–9, so /api/v1/tasks/0 and /api/v1/tasks/012 are denied.
            Regex("""/api/v1/tasks/[1-9][0-9]*""").matches(safePath) -> true
            safePath == "/api/v1/tasks/calendar" -> {
                // Every parameter must be key=value with key month or team. team may be 0, or 1
                // only with the team gate, so month=5&team=1 passes only when team is true. An
                // empty query passes.
                val params = query.split('&').filter(String::isNotBlank).map { it.split('=', limit = 2) }
                params.all { it.size == 2 && it[0] in setOf("month", "team") } &&
                        params.filter { it[0] == "team" }.all { it[1] == "0" || (it[1] == "1" && team) }
            }
            safePath == "/api/v1/tasks/team" -> team
            safePath == "/api/v1/tasks/targets" || safePath == "/api/v1/tasks/similar" -> manage
            safePath == "/api/v1/tasks/templates" -> manage && pro
            safePath == "/api/v1/tasks/performance" || Regex("""/api/v1/tasks/[1-9][0-9]*/track""").matches(safePath) -> team && pro
            Regex("""/api/v1/tasks/[1-9][0-9]*/photo/[1-9][0-9]*(/[1-9][0-9]*)?""").matches(safePath) -> true
            else -> false
        }
        if (method == "POST") return when {
            safePath in setOf("/api/v1/tasks", "/api/v1/tasks/preview-targets", "/api/v1/tasks/conflicts") -> manage
            Regex("""/api/v1/tasks/[1-9][0-9]*/seen""").matches(safePath) -> true
            Regex("""/api/v1/tasks/[1-9][0-9]*/own-time""").matches(safePath) -> true
            safePath == "/api/v1/tasks/own" -> own
            Regex("""/api/v1/tasks/[1-9][0-9]*/own(/cancel)?""").matches(safePath) -> own
            // Start and done need any one of pro, driver or own.
            Regex("""/api/v1/tasks/[1-9][0-9]*/(start|done)""").matches(safePath) -> pro || driver || own
            Regex("""/api/v1/tasks/[1-9][0-9]*/(location|location/start|location/stop)""").matches(safePath) -> pro
            Regex("""/api/v1/tasks/[1-9][0-9]*/move""").matches(safePath) -> manage
            Regex("""/api/v1/tasks/[1-9][0-9]*/(confirm|reject)""").matches(safePath) ||
                    safePath in setOf("/api/v1/tasks/copy-day", "/api/v1/tasks/templates") -> manage && pro
            else -> false
        }
        if (method == "PATCH") return manage && Regex("""/api/v1/tasks/[1-9][0-9]*""").matches(safePath)
        // Method names are matched case-sensitively, so "get" is denied. Apart from the cases
        // above, only DELETE of a template id can pass.
        return method == "DELETE" && manage && pro && Regex("""/api/v1/tasks/templates/[1-9][0-9]*""").matches(safePath)
    }

    companion object {
        /**
         * A flag is set only when its JSON value is Boolean true, so a missing tasks object leaves
         * every flag false, enabled included.
         */
        fun parse(me: JSONObject): TaskAccess {
            val f = me.optJSONObject("tasks")
            return TaskAccess(
                f?.opt("enabled") == true, f?.opt("pro") == true,
                f?.opt("can_view_team") == true, f?.opt("can_manage") == true,
                DriverAccess.parse(me).visible, f?.opt("can_create_own") == true,
                OwnTaskContract.maxDays(f?.opt("own_max_days_ahead"))
            )
        }
    }
}
