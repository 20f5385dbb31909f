/*
 * A location assignment request for one date, checked when built, sent as a JSON body and matched
 * against a later AssignmentState.
 */
package id.fenrorel.app

import java.util.UUID

import org.json.JSONObject

internal data class AssignmentMutation(val date: String, val locationId: Long, val key: String = UUID.randomUUID().toString()) {
	init {
		AssignmentContract.validDate(date)
		require(locationId > 0)
		// The key must be a canonical UUID string, so the default random key always passes.
		require(UUID.fromString(key).toString() == key)
	}

	fun body() = JSONObject().put("date", date).put("location_id", locationId)

	/**
	 * The server state confirms this request only when both the date and the selected location id
	 * match.
	 */
	fun confirmedBy(state: AssignmentState) = state.date == date && state.selected?.locationId == locationId
}
