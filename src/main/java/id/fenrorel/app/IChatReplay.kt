/*
 * Holds one page of replayed events along with the next cursor and the more and stale flags.
 */
package id.fenrorel.app

import org.json.JSONObject

data class IChatReplay(val events: List<JSONObject>, val next: String, val more: Boolean, val stale: Boolean)
