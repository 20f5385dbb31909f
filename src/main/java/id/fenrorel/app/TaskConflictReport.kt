/*
 * Turns a task-conflict reply into a report of one entry per employee and builds the body for a
 * conflict preview request. parse checks every field and throws on any missing or invalid value.
 * Each task becomes a display line with its time range and title, and each set reason flag becomes
 * a label. blocking is true when any entry has level "bentrok". previewBody checks the date and
 * copies only the request fields it needs.
 */
package id.fenrorel.app

import java.time.LocalDate
import java.time.LocalTime
import org.json.JSONObject

data class TaskConflictReport(val items: List<TaskConflict>) {
    /**
     * False for an empty report, because any() on an empty list is false.
     */
    val blocking: Boolean
        get() = items.any { it.level == "bentrok" }

    companion object {
        fun parse(json: JSONObject): TaskConflictReport {
            val rows = json.getJSONArray("conflicts")
            val report = TaskConflictReport(List(rows.length()) { index ->
                val item = rows.getJSONObject(index)
                // A missing or invalid employee id fails with an error message naming the field.
                val employee = NotificationContract.id(item.opt("employee_id")) ?: error("conflict.employee_id")
                val name = item.getString("name").also { require(it.isNotBlank()) }
                val level = item.getString("level").also { require(it in setOf("bentrok", "peringatan")) }
                val tasks = item.getJSONArray("tasks")
                TaskConflict(
                    employee,
                    name,
                    level,
                    List(tasks.length()) { child ->
                        val task = tasks.getJSONObject(child)
                        // The task id is checked but not kept in the output.
                        require(NotificationContract.id(task.opt("id")) != null)
                        val title = task.getString("title").also { require(it.isNotBlank()) }
                        // Example: "08:30:00" parses to 08:30 and take(5) gives "08:30". If either
                        // time is missing, the line starts with "Seharian" instead of a range.
                        val start = timeOf(task, "start_time")
                        val end = timeOf(task, "end_time")
                        "${if (start != null && end != null) "$start – $end" else "Seharian"} · $title"
                    },
                    listOf(
                        "leave" to "Cuti",
                        "day_off" to "Hari libur",
                        "outside_shift" to "Di luar jam shift",
                    ).mapNotNull { (source, label) ->
                        // Falsy flags drop the reason; text values are appended to the label.
                        when (val value = item.opt(source)) {
                            // Must come before the is String branch so that "" and "0" drop the
                            // reason instead of giving "label: 0".
                            null, JSONObject.NULL, false, 0, 0L, "", "0" -> null
                            // Values of any other type still give the bare label through the else
                            // branch.
                            true, 1, 1L -> label
                            is String -> "$label: $value"
                            else -> label
                        }
                    },
                )
            })
            // Each employee may appear only once; a duplicate id throws.
            require(report.items.map(TaskConflict::employee).distinct().size == report.items.size)
            return report
        }

        /**
         * A blank value gives null; malformed time text makes LocalTime.parse throw.
         */
        private fun timeOf(task: JSONObject, key: String) =
            task.label(key, fallback = "").takeIf(String::isNotBlank)?.let { LocalTime.parse(it).toString().take(5) }

        fun previewBody(payload: JSONObject): JSONObject {
            // Only validates: a bad date throws, and the original string is sent unchanged.
            LocalDate.parse(payload.getString("task_date"))
            // The scope is rebuilt from its string form, so the body does not share an object with
            // the payload.
            return JSONObject()
                .put("task_date", payload.getString("task_date"))
                .put("scope", JSONObject(payload.getJSONObject("scope").toString())).also { body ->
                    listOf("start_time", "end_time").forEach { key -> if (payload.has(key)) body.put(key, payload[key]) }
                }
        }
    }
}
