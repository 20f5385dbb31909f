/*
 * Parses a task lookup response into the caller's own row plus one row per assignee, each built by
 * merging the row object over a copy of the shared "task" object. parse requires the task id to
 * equal the expected id, any row id to match it too, every row to carry an employee, and assignee
 * employees to be distinct. select then returns just the own row for non-managers, or the assignee
 * rows for managers, optionally filtered to one employee.
 */
package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

data class TaskLookup(val mine: WorkTask?, val assignees: List<WorkTask>) {
    /**
     * Non-managers ignore the employee filter and get an empty list when mine is null.
     */
    fun select(manager: Boolean, employee: Long?): List<WorkTask> = when {
        !manager -> listOfNotNull(mine)
        employee != null -> assignees.filter { it.employee == employee }
        else -> assignees
    }

    companion object {
        fun parse(j: JSONObject, expected: Long): TaskLookup {
            val parent = j.getJSONObject("task")
            require(NotificationContract.id(parent.opt("id")) == expected)
            val mine = j.optJSONObject("mine")?.let { parseRow(expected, parent, it) }
            val array = j.optJSONArray("assignees") ?: JSONArray()
            // The trailing check throws IllegalArgumentException if two assignee rows share an
            // employee.
            return TaskLookup(
                mine,
                (0 until array.length()).map { parseRow(expected, parent, array.getJSONObject(it)) },
            ).also { require(it.assignees.map { row -> row.employee }.distinct().size == it.assignees.size) }
        }

        // Row fields are copied first, then the task's own fields take precedence.
        private fun parseRow(expected: Long, parent: JSONObject, value: JSONObject): WorkTask {
            if (value.has("id")) require(NotificationContract.id(value.opt("id")) == expected)
            // Round-tripping through a string builds a separate object, so the puts below leave
            // the shared parent unchanged across rows.
            val combined = JSONObject(parent.toString())
            value.keys().forEach { combined.put(it, value.get(it)) }
            parent.keys().forEach { combined.put(it, parent.get(it)) }
            // A merged row without an employee is rejected.
            return WorkTask.parse(combined).also { require(it.employee != null) }
        }
    }
}
