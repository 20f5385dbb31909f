/*
 * Parses one page of an employee's warning letters after checking that the envelope echoes the
 * request: ok is true, and the employee id and offset match the caller's values. Each row goes
 * through WarningLetter.parse; any failed check throws.
 */
package id.fenrorel.app

import org.json.JSONObject

data class WarningPage(
    val total: Long,
    val offset: Long,
    val limit: Long,
    val more: Boolean,
    val items: List<WarningLetter>,
) {
    companion object {
        fun parse(j: JSONObject, employee: Long, offset: Long): WarningPage {
            require(j.opt("ok") == true && employee > 0 &&
                Wire.long(j, "employee_id", 1) == employee &&
                Wire.long(j, "offset") == offset)
            val limit = Wire.long(j, "limit", 1)
            require(limit <= 100)
            val total = Wire.long(j, "total")
            val items = Wire.rows(j, "items").map(WarningLetter::parse)
            val more = Wire.flag(j.get("has_more"))
            // Rows may not exceed limit or repeat an id, and has_more needs at least one row.
            require(items.size <= limit && items.map { it.id }.distinct().size == items.size &&
                (!more || items.isNotEmpty()))
            return WarningPage(total, offset, limit, more, items)
        }
    }
}
