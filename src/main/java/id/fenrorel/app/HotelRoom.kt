package id.fenrorel.app

import org.json.JSONException
import org.json.JSONObject

/**
 * A hotel room.
 * `dnd` must be a real JSON boolean; any other value is rejected when parsing.
 */
data class HotelRoom(
    val id: Long,
    val code: String,
    val floor: Long,
    val type: String,
    /** From ops_status. */
    val occupancy: String,
    /** From hk_status. */
    val housekeeping: String,
    val dnd: Boolean,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(j: JSONObject): HotelRoom {
            // org.json's getBoolean also accepts the strings "true" and "false", so this check
            // rejects them. It also rejects a missing or null dnd, and a failure throws
            // IllegalArgumentException rather than JSONException.
            require(j.opt("dnd") is Boolean)
            return HotelRoom(
                BusinessRecords.id(j),
                BusinessRecords.string(j, "code"),
                BusinessRecords.id(j, "floor_id"),
                BusinessRecords.string(j, "type_name"),
                BusinessRecords.string(j, "ops_status"),
                BusinessRecords.string(j, "hk_status"),
                j.getBoolean("dnd"),
            )
        }
    }
}
