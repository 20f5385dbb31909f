package id.fenrorel.app

import java.math.BigDecimal
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/** Wire-scalar helpers. Every number is an exact whole token; flags accept only
 *  booleans or 1/0. */
object Wire {
    /** An exact whole number no smaller than [minimum]. A string carries a plain
     *  base-10 token — e.g. "1.9" must reject, never collapse to 1. */
    fun long(j: JSONObject, key: String, minimum: Long = 0): Long {
        val value = j.get(key)
        // Booleans and nulls are rejected before BigDecimal sees them.
        require(value is Number || value is String)
        // Rejects fractions and values outside the Long range, so "1.9" throws. "1.0" and "1E2"
        // give 1 and 100.
        val whole = BigDecimal(value.toString()).longValueExact()
        require(whole >= minimum)
        return whole
    }

    /** An explicit boolean flag: boolean, or the number 1 / 0 only. */
    fun flag(value: Any?): Boolean = when (value) {
        true -> true
        false -> false
        is Number -> {
            // Only 0 and 1 are accepted, including 1.0. 2 or 0.5 is rejected, and a string such as
            // "true" falls to the error branch.
            require(value.toDouble() == 0.0 || value.toDouble() == 1.0)
            value.toDouble() == 1.0
        }
        else -> error("Invalid flag")
    }

    fun text(j: JSONObject, key: String): String = BusinessRecords.string(j, key)

    fun optional(j: JSONObject, key: String): String? = BusinessRecords.optional(j, key)

    fun rows(j: JSONObject, key: String): List<JSONObject> = BusinessRecords.rows(j, key)

    /** Formats a wall time as HH:mm. */
    fun time(value: String): String =
        LocalTime.parse(value).format(DateTimeFormatter.ofPattern("HH:mm"))

    /** A YYYY-MM-DD calendar date. */
    fun day(value: String): String = LocalDate.parse(value).toString()
}
