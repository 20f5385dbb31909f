package id.fenrorel.app

import org.json.JSONObject

/** Driver rules the task location upload needs. */
object DriverRules {
    /** The server ends location sharing for a task by answering its location upload with tracking false. */
    fun stopLocation(json: JSONObject): Boolean = json.opt("tracking") == false
}
