/*
 * Merges one day's tasks and attendance records into a single timeline ordered by seconds of the
 * day, and maps status strings to ARGB colour values.
 */
package id.fenrorel.app

import java.time.LocalDate
import java.time.LocalTime

object TaskDayTimeline {
    /**
     * A time that cannot be parsed, including null, becomes 86,400, so its entry sorts after every
     * parsed time of day.
     */
    private fun seconds(time: String?): Int = runCatching { LocalTime.parse(time).toSecondOfDay() }.getOrDefault(86_400)

    fun entries(tasks: List<WorkTask>, attendance: List<TaskAttendance>, date: LocalDate): List<TaskDayEntry> {
        val result = tasks.filter { it.date == date }.map { TaskDayEntry(seconds(it.start), task = it) }.toMutableList()
        for (record in attendance.filter { it.date == date }) {
            if (record.dayType != "work") {
                // A non-work day gets order -1 and comes first.
                result += TaskDayEntry(-1, attendance = record)
                continue
            }
            result += TaskDayEntry(seconds(record.time(false)), attendance = record)
            // 172,800 places an overnight check-out after everything else that day.
            result += TaskDayEntry(if (record.overnight) 172_800 else seconds(record.time(true)), attendance = record, out = true)
        }
        // At equal order, attendance comes before tasks.
        return result.sortedWith(compareBy<TaskDayEntry> { it.order }.thenBy { if (it.attendance != null) 0 else 1 }.thenBy { it.task?.id ?: it.attendance?.employee ?: 0 })
    }

    fun color(status: String, noShift: Boolean = false): Int = when (status) {
        "on_time", "done" -> 0xFF197450.toInt()
        "missed" -> if (noShift) 0xFF637987.toInt() else 0xFFB84343.toInt()
        "pending", "late", "early" -> 0xFF956000.toInt()
        "auto" -> 0xFF0078B8.toInt()
        else -> 0xFF637987.toInt()
    }
}
