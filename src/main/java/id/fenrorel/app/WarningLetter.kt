/*
 * Turns one JSON warning-letter row into a WarningLetter, checking it first. Level, status and
 * origin are read raw and tested against fixed sets, the effective flag is cross-checked against
 * status, and numbers and flags go through Wire, which refuses fractions and loose flags. Any
 * failed check throws, so a bad row yields no object.
 */
package id.fenrorel.app

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import org.json.JSONObject

/** One warning-letter row. origin ∈ {auto, manual}; level ∈ {teguran, sp1..sp3};
 *  an effective row must be active, appealed or upheld. */
data class WarningLetter(
    val id: Long,
    val number: String,
    val level: String,
    val levelLabel: String,
    val status: String,
    val statusLabel: String,
    val effective: Boolean,
    val reason: String,
    val origin: String,
    val rule: String?,
    val trigger: Long?,
    val periodStart: LocalDate?,
    val periodEnd: LocalDate?,
    val issued: Instant,
    val issuer: String,
    val validUntil: LocalDate?,
    val daysRemaining: Long?,
    val closed: String?,
    val evidence: String?,
) {
    companion object {
        val levels = listOf("teguran", "sp1", "sp2", "sp3")
        val statuses = setOf("active", "appealed", "upheld", "revoked", "expired")

        /**
         * A null or absent key yields null; any other text must be an ISO calendar date or parsing
         * throws.
         */
        private fun parseDay(j: JSONObject, key: String) =
            Wire.optional(j, key)?.let(LocalDate::parse)

        /**
         * isNull is true for a missing key as well as for JSON null, so both give null; otherwise
         * Wire.long keeps its minimum of 0, so a negative count rejects.
         */
        private fun parseCount(j: JSONObject, key: String): Long? =
            if (j.isNull(key)) null else Wire.long(j, key)

        fun parse(j: JSONObject): WarningLetter {
            val level = j.getString("level")
            val status = j.getString("status")
            val effective = Wire.flag(j.get("is_effective"))
            val origin = j.getString("origin")
            require(level in levels && status in statuses &&
                origin in setOf("auto", "manual"))
            // Effective implies an open status: an effective row with status revoked throws, while
            // a non-effective row may carry any status.
            require(!effective || status in setOf("active", "appealed", "upheld"))
            // Evidence must be a string when present; blank text counts as absent.
            val evidence = if (j.isNull("evidence")) null
                else {
                    // The type is checked first, so a number or object here throws instead of
                    // reaching getString.
                    require(j.get("evidence") is String)
                    j.getString("evidence").ifBlank { null }
                }
            return WarningLetter(
                id = Wire.long(j, "id", 1),
                number = Wire.text(j, "number"),
                level = level,
                levelLabel = Wire.text(j, "level_label"),
                status = status,
                statusLabel = Wire.text(j, "status_label"),
                effective = effective,
                reason = Wire.text(j, "reason"),
                origin = origin,
                rule = Wire.optional(j, "rule_name"),
                trigger = parseCount(j, "trigger_count"),
                periodStart = parseDay(j, "period_start"),
                periodEnd = parseDay(j, "period_end"),
                issued = OffsetDateTime.parse(j.getString("issued_at")).toInstant(),
                issuer = Wire.text(j, "issued_by_name"),
                validUntil = parseDay(j, "valid_until"),
                daysRemaining = parseCount(j, "days_remaining"),
                closed = Wire.optional(j, "closed_at"),
                evidence = evidence,
            )
        }
    }
}
