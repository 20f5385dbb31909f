/*
 * Plain value holder for an order number with an optional task, attendance and out flag.
 */
package id.fenrorel.app

data class TaskDayEntry(
    val order: Int,
    val task: WorkTask? = null,
    val attendance: TaskAttendance? = null,
    val out: Boolean = false,
)
