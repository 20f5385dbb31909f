/*
 * Parses a recipient preview response into pairs of employee id and display label, rejecting it
 * unless it is marked ok and its count matches the distinct entries.
 */
package id.fenrorel.app

import org.json.JSONObject

data class TaskRecipientPreview(val employees: List<Pair<Long, String>>) {
    val count get() = employees.size

    companion object {
        fun parse(j: JSONObject): TaskRecipientPreview {
            require(j.opt("ok") == true)
            val count = j.opt("count")
            // Count must be a non-negative whole number: 3.0 passes, 2.5 fails.
            require(count is Number && count.toDouble() == count.toInt().toDouble() && count.toInt() >= 0)
            val entries = j.getJSONArray("employees")
            val employees = (0 until entries.length()).map { i ->
                val entry = entries.getJSONObject(i)
                val id = NotificationContract.id(entry.opt("id")) ?: error("employee")
                val name = entry.getString("name")
                require(name.isNotBlank())
                val department = label(entry, arrayOf("department"), "").takeIf(String::isNotBlank)
                // A non-blank department is appended to the name after " · ".
                id to (if (department == null) name else "$name · $department")
            }
            // The entry count must equal the reported count, and no employee id may repeat.
            require(
                employees.size == count.toInt() &&
                    employees.map { it.first }.distinct().size == employees.size,
            )
            return TaskRecipientPreview(employees)
        }
    }
}
