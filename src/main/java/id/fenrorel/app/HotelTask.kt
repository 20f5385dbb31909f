/*
 * Builds an immutable task value from one JSON task record, mapping its wire keys onto named
 * fields through the BusinessRecords helpers.
 */
package id.fenrorel.app

import org.json.JSONException
import org.json.JSONObject

/** A task on a hotel room. */
data class HotelTask(
    val id: Long,
    val room: String,
    val kind: String,
    val status: String,
    /** From aname; may be null. */
    val assignee: String?,
    /** From created_at. */
    val created: String,
) {
    companion object {
        /**
         * Only aname is read through BusinessRecords.optional, matching assignee as the one
         * nullable field; rcode fills room and created_at fills created.
         */
        @Throws(JSONException::class)
        fun parse(j: JSONObject) = HotelTask(
            BusinessRecords.id(j),
            BusinessRecords.string(j, "rcode"),
            BusinessRecords.string(j, "kind"),
            BusinessRecords.string(j, "status"),
            BusinessRecords.optional(j, "aname"),
            BusinessRecords.string(j, "created_at"),
        )
    }
}
