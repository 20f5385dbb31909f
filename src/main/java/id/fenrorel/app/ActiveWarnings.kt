/*
 * Parses a server reply into ActiveWarnings and throws unless the ok flag, count, id uniqueness,
 * validity dates and highest level all agree with the parsed items.
 */
package id.fenrorel.app

import java.time.LocalDate
import org.json.JSONObject

/**
 * Active, time-valid warnings reported by the server, checked for
 * consistency while parsing.
 */
data class ActiveWarnings(val serverDate: LocalDate, val items: List<WarningLetter>) {
    companion object {
        fun parse(j: JSONObject): ActiveWarnings {
            require(j.opt("ok") == true)
            val serverDate = LocalDate.parse(j.getString("server_date"))
            val items = Wire.rows(j, "items").map(WarningLetter::parse)
            // The declared count must equal the number of parsed rows, and ids must be unique; for
            // example, count 3 with two rows fails.
            require(Wire.long(j, "count") == items.size.toLong() &&
                items.map { it.id }.distinct().size == items.size)
            // Every item must be in effect and not yet expired at the server date.
            require(items.all { it.effective && (it.validUntil == null ||
                it.validUntil!! >= serverDate) })
            // highest_level is checked only against the first item, so item order matters; an
            // empty list needs it null.
            if (items.isEmpty()) require(j.isNull("highest_level"))
            else require(j.getString("highest_level") == items.first().level)
            return ActiveWarnings(serverDate, items)
        }
    }
}
