/*
 * Allows location viewing only when three flags under "tasks" are true, and then only GET requests
 * to three route shapes.
 */
package id.fenrorel.app

import org.json.JSONObject

object LocationAccess {
    fun allowed(me: JSONObject): Boolean {
        val tasks = me.optJSONObject("tasks") ?: return false
        // Comparing with == true needs a real Boolean true, so a string "true" fails.
        return tasks.opt("enabled") == true && tasks.opt("pro") == true && tasks.opt("can_view_locations") == true
    }

    fun allows(me: JSONObject, path: String, method: String): Boolean {
        if (!allowed(me) || method != "GET") return false
        // The query string is dropped first, so "/api/v1/locations/12/trail?x=1" matches. An id of
        // 0 or one with a leading zero does not.
        val route = path.substringBefore('?')
        return route in setOf("/api/v1/locations/config", "/api/v1/locations/latest") ||
            Regex("""/api/v1/locations/[1-9][0-9]*/trail""").matches(route)
    }
}
