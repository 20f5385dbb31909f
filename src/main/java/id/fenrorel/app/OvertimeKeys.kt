/*
 * Generates random 32-character hex identifiers from a UUID with its dashes removed, optionally
 * with a prefix for files or requests.
 */
package id.fenrorel.app

import java.util.UUID

internal object OvertimeKeys {
    private fun hex(): String = UUID.randomUUID().toString().replace("-", "")
    fun draft(): String = hex()
    fun file(): String = "overtime.file:${hex()}"
    fun request(): String = "overtime-req-${hex()}"
}
