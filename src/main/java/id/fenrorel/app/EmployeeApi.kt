package id.fenrorel.app

import java.time.LocalDate
import java.time.ZoneOffset
import org.json.JSONObject

/**
 * The employee self-service replies, read by the existing parsers. Each reply echoes the employee,
 * range or offset it answers, and the parsers check the reply against that echo.
 */
object EmployeeApi {
    /** A page of warning letters; total is null when the service does not count them. */
    data class Warnings(val records: List<Warning>, val total: Long?)

    /** A warning letter under the names the employee screens read. */
    data class Warning(
        val id: Long, val code: String, val date: LocalDate?, val template: String?, val content: String?,
        val issuer: String, val author: String, val start: LocalDate?, val end: LocalDate?, val type: Long?,
        val details: String?, val response: String?, val attachment: String?,
    ) {
        constructor(w: WarningLetter) : this(
            w.id, w.number, w.issued.atZone(ZoneOffset.UTC).toLocalDate(), w.levelLabel, w.reason.ifBlank { null }, w.issuer,
            w.issuer, w.periodStart, w.periodEnd, w.trigger, w.reason.ifBlank { null }, w.closed, w.evidence,
        )
    }

    fun ownHistory(json: JSONObject): Map<LocalDate, OwnDay> =
        History28.full(json, Wire.long(json, "employee_id", 1L), LocalDate.parse(json.getString("from")), LocalDate.parse(json.getString("to")))

    fun summary(json: JSONObject): ServerAttendanceSummary =
        ServerAttendanceSummary.parse(json, LocalDate.parse(json.getString("from")), LocalDate.parse(json.getString("to")))

    fun payslips(json: JSONObject): List<PayslipRecord> = records(json, "items", "payslips").map(PayslipRecord::parse)

    fun warningPage(json: JSONObject): Warnings =
        if (json.has("employee_id")) WarningPage.parse(json, Wire.long(json, "employee_id", 1L), Wire.long(json, "offset")).let { Warnings(it.items.map(::Warning), it.total) }
        else ActiveWarnings.parse(json).let { Warnings(it.items.map(::Warning), null) }

    fun warningDetail(json: JSONObject): Warning = Warning(WarningLetter.parse(json.optJSONObject("item") ?: json))
}
