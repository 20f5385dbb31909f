/*
 * Holds one employee's conflict level, affected tasks and reasons.
 */
package id.fenrorel.app

data class TaskConflict(
    val employee: Long, val name: String, val level: String,
    val tasks: List<String>, val reasons: List<String>,
)
