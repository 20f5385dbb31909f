/*
 * Holds one payslip and builds it from JSON. Parsing throws rather than returning a partial record
 * when the id, period, status or any amount fails validation.
 */
package id.fenrorel.app

import java.math.BigDecimal
import java.time.LocalDate
import java.time.OffsetDateTime
import org.json.JSONObject

data class PayslipRecord(
    val id: Long,
    val code: String,
    val from: LocalDate,
    val to: LocalDate,
    val status: String,
    val gross: Long,
    val deductions: Long,
    val net: Long,
    val paidAt: OffsetDateTime?,
) {
    companion object {
        fun parse(j: JSONObject): PayslipRecord {
            fun amount(key: String): Long {
                val value = j.get(key)
                require(value is Number || value is String) { "Missing numeric $key" }
                // Going through BigDecimal accepts both 1500 and "1500". longValueExact throws
                // ArithmeticException for a value with a nonzero fraction, such as 12.5, or one
                // outside the Long range.
                return BigDecimal(value.toString()).longValueExact()
            }
            val id = amount("id"); require(id > 0)
            val from = LocalDate.parse(j.getString("period_from"))
            val to = LocalDate.parse(j.getString("period_to"))
            // Equal dates, a one-day period, pass; only an end date before the start is rejected.
            require(!to.isBefore(from))
            val status = j.getString("status"); require(status in setOf("locked", "paid"))
            val paidAt = if (j.isNull("paid_at")) null else OffsetDateTime.parse(j.getString("paid_at"))
            return PayslipRecord(
                id, j.getString("code"), from, to, status, amount("gross"), amount("deductions"), amount("net"),
                paidAt,
            )
        }
    }
}
