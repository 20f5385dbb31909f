/*
 * Turns the "target" object of a notification item into a task reference, or null when any check
 * or lookup throws. Because runCatching catches every exception, the require and error calls all
 * end in null rather than a crash.
 */
package id.fenrorel.app

import java.time.LocalDate

import org.json.JSONObject

data class TaskTarget(val id: Long, val company: Long, val manager: Boolean, val date: LocalDate?, val employee: Long? = null) {
    companion object {
        fun parse(item: JSONObject): TaskTarget? = runCatching {
            val t = item.getJSONObject("target")
            // Only task targets with the role assignee or manager pass; manager becomes true only
            // for the manager role.
            require(t.getString("type") == "task" && t.getString("role") in setOf("assignee", "manager"))
            val d = t.label("date", "").takeIf { it.isNotBlank() }?.let(LocalDate::parse)
            val company = NotificationContract.id(t.opt("company_id")) ?: error("company")
            // An outer company_id, when present, must resolve to the same id as the target's
            // company, or the parse yields null.
            if (item.has("company_id")) require(NotificationContract.id(item.opt("company_id")) == company)
            // A missing or JSON null employee_id gives a null employee. A present value that
            // NotificationContract.id cannot resolve fails the whole parse.
            val employee = if (t.has("employee_id") && !t.isNull("employee_id")) NotificationContract.id(t.opt("employee_id")) ?: error("employee") else null
            TaskTarget(NotificationContract.id(t.opt("task_id")) ?: error("task"), company, t.getString("role") == "manager", d, employee)
        }.getOrNull()
    }
}
