/*
 * Groups one date's technician name and tickets with the source JSON.
 */
package id.fenrorel.app

import org.json.JSONObject

data class IspDay(val date: String, val technicianName: String, val items: List<IspTicket>, val raw: JSONObject)
