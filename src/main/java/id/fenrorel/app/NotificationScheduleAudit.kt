/*
 * Validates one JSON audit entry for a notification schedule and turns it into an immutable
 * record. parse checks the entry against the id and dates the caller asked for, then maps each
 * field change to display text through value. A failed check throws IllegalArgumentException, and
 * a missing or mistyped key read with getString or getJSONArray throws JSONException.
 */
package id.fenrorel.app

import java.time.LocalDate
import org.json.JSONObject

data class NotificationScheduleAudit(
    val id: Long,
    val date: LocalDate,
    val operation: String,
    val before: JSONObject?,
    val after: JSONObject?,
    val changes: List<ScheduleChange>,
    val reason: String?,
) {
    companion object {
        fun parse(item: JSONObject, requestedId: Long, requestedDates: List<LocalDate>): NotificationScheduleAudit {
            // The entry's id must equal requestedId, which is also the id stored in the result.
            require(NotificationContract.id(item.opt("id")) == requestedId)
            val date = LocalDate.parse(item.getString("work_date"))
            require(date in requestedDates)
            val operation = item.getString("op")
            require(
                operation in setOf("created", "updated", "removed", "published", "duty_changed")
            )
            // Both snapshot keys must be present even when null, and published must be the boolean
            // true, so a string "true" fails.
            require(item.has("before") && item.has("after") && item.opt("published") == true)
            // isNull holds for an explicit JSON null, so each snapshot must be null or an object,
            // and a number or string is rejected.
            require(item.isNull("before") || item.optJSONObject("before") != null)
            require(item.isNull("after") || item.optJSONObject("after") != null)
            val changedJson = item.getJSONArray("changed")
            // An empty array passes and yields an empty changes list.
            require(changedJson.length() <= 100)
            val changes = buildList {
                for (index in 0 until changedJson.length()) {
                    val change = changedJson.getJSONObject(index)
                    // The missing flags must be real booleans because value compares them with
                    // true.
                    require(
                        change.has("from") &&
                            change.has("to") &&
                            change.opt("from_missing") is Boolean &&
                            change.opt("to_missing") is Boolean
                    )
                    add(
                        ScheduleChange(
                            field = change.getString("field"),
                            before = value(change, "from", "from_missing"),
                            after = value(change, "to", "to_missing"),
                        )
                    )
                }
            }
            // A non-string or blank reason becomes null.
            return NotificationScheduleAudit(
                id = requestedId,
                date = date,
                operation = operation,
                before = item.optJSONObject("before"),
                after = item.optJSONObject("after"),
                changes = changes,
                reason = (item.opt("reason") as? String)?.takeIf { it.isNotBlank() },
            )
        }

        // Turns one side of a change into display text.
        private fun value(change: JSONObject, key: String, missingKey: String): String =
            if (change.opt(missingKey) == true) {
                "Tidak ada jadwal"
            } else if (change.isNull(key)) {
                "Belum ditetapkan"
            } else {
                // The missing flag wins over null, so from_missing true with from null gives the
                // first text; other values such as numbers use toString.
                when (val value = change.get(key)) {
                    true -> "Ya"
                    false -> "Tidak"
                    else -> value.toString()
                }
            }
    }
}
