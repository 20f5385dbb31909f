package id.fenrorel.app

import org.json.JSONObject

/**
 * Whether an event is for this session: its company must match, and a user or employee it names
 * must be this one. Non-positive ids never match.
 */
object NotificationAudience {
    fun visible(item: JSONObject, company: Long, user: Long, employee: Long): Boolean {
        if (company <= 0 || user <= 0 || NotificationContract.id(item.opt("company_id")) != company) return false
        if (item.has("user_id") && NotificationContract.id(item.opt("user_id")) != user) return false
        return !item.has("employee_id") || employee > 0 && NotificationContract.id(item.opt("employee_id")) == employee
    }
}
