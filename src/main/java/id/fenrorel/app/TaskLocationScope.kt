/*
 * Holds the server base, account ids and credential one tracking session runs under.
 */
package id.fenrorel.app

data class TaskLocationScope(
    val base: String,
    val company: Long,
    val user: Long,
    val employee: Long,
    val credential: String,
)
