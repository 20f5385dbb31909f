/*
 * Decides how much task-location tracking a signed-in profile may send. Full authorization from
 * TaskLocationPolicy allows every task, while a matching identity with registered ISP ids allows
 * only those ids, and anything else allows none. dropped then turns that level into the active
 * task ids to stop.
 */
package id.fenrorel.app

import org.json.JSONObject

object IspTrackPolicy {
    enum class Access { ALL, ISP_ONLY, NONE }

    fun identity(me: JSONObject, company: Long, user: Long): Boolean {
        val ktp = me.optJSONObject("ktp")
        return company > 0 && user > 0 && me.optLong("id") == user &&
            me.optJSONObject("org")?.optLong("id") == company &&
            (ktp == null || ktp.opt("required") != true || ktp.opt("done") == true) &&
            me.opt("onboarding_required") != true
    }

    fun access(me: JSONObject?, company: Long, user: Long, ispIds: Set<Long>): Access = when {
        me == null -> Access.NONE
        TaskLocationPolicy.authorized(me, company, user) -> Access.ALL
        ispIds.isNotEmpty() && identity(me, company, user) -> Access.ISP_ONLY
        else -> Access.NONE
    }

    fun dropped(access: Access, active: List<Long>, ispIds: Set<Long>): List<Long> = when (access) {
        Access.ALL -> emptyList()
        // Example: active [1, 2, 3] with ispIds {2} drops [1, 3].
        Access.ISP_ONLY -> active.filter { it !in ispIds }
        Access.NONE -> active
    }

    // ISP tasks count only while assigned to this employee and still active.
    fun assigned(task: WorkTask?, employee: Long, isp: Boolean): Boolean = when {
        !isp -> TaskLocationPolicy.assigned(task, employee)
        employee <= 0 || task == null || task.employee != employee -> false
        label(task.raw, arrayOf("task_status"), "active") != "active" -> false
        else -> true
    }
}
