package id.fenrorel.app

import org.json.JSONObject

/** Whether the account is an enabled driver, from the driver object of /api/v1/me. */
data class DriverAccess(val visible: Boolean) {
    companion object {
        fun parse(me: JSONObject): DriverAccess =
            DriverAccess(me.optJSONObject("driver")?.let { it.opt("enabled") == true && it.opt("is_driver") == true } == true)
    }
}
