/*
 * Holds one channel record parsed from a server JSON object, with the optional text fields read as
 * nullable.
 */
package id.fenrorel.app

import org.json.JSONObject

data class WaChannel(
    val id: Long,
    val label: String,
    val branch: String?,
    val phone: String?,
    val state: String,
    val stateLabel: String,
    val subscription: String,
    val paidUntil: String?,
    val canSend: Boolean,
    val sendBlock: String?,
    val lastError: String?,
) {
    companion object {
        fun parse(j: JSONObject): WaChannel {
            // canSend must be a real JSON boolean, otherwise require throws; without this,
            // getBoolean would also accept a string such as "true".
            require(j.opt("canSend") is Boolean)
            // sendBlock keeps only the label of a nested object, and it is null when that key is
            // absent or is not an object.
            return WaChannel(
                BusinessRecords.id(j),
                BusinessRecords.string(j, "label"),
                BusinessRecords.optional(j, "branch"),
                BusinessRecords.optional(j, "phone"),
                BusinessRecords.string(j, "state"),
                BusinessRecords.string(j, "stateLabel"),
                BusinessRecords.string(j, "subscription"),
                BusinessRecords.optional(j, "paidUntil"),
                j.getBoolean("canSend"),
                j.optJSONObject("sendBlock")?.let { BusinessRecords.optional(it, "label") },
                BusinessRecords.optional(j, "lastError"),
            )
        }
    }
}
