/*
 * Holds one decoded stream event: its cursor, topic, name, time and payload.
 */
package id.fenrorel.app

import java.time.Instant
import org.json.JSONObject

data class IChatEvent(val cursor: String, val topic: String, val event: String, val at: Instant?, val data: JSONObject)
