package id.fenrorel.app

import org.json.JSONObject

/** Driver rules: photo limits of the driver forms, the receipt poll and the task location upload. */
object DriverRules {
    /** The server ends location sharing for a task by answering its location upload with tracking false. */
    fun stopLocation(json: JSONObject): Boolean = json.opt("tracking") == false

    /** The driver config's count for a form (key), never above the form's fixed ceiling nor below one; missing means the ceiling. */
    fun photoLimit(config: JSONObject, key: String, ceiling: Int): Int = config.optInt(key, ceiling).coerceIn(1, ceiling)

    /** Sent receipt photos are read by the server; the list is polled while any photo is still waiting or being read. */
    fun shouldPoll(items: List<JSONObject>): Boolean = items.any { it.optString("status") in setOf("pending", "processing") }
}
