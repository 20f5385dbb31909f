/*
 * Holds one changed field with its before and after values as text.
 */
package id.fenrorel.app

data class ScheduleChange(
    val field: String,
    val before: String,
    val after: String,
)
