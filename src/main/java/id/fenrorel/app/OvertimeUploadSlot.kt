/*
 * Keeps one file key for a slot and reuses it on every counted attempt.
 */
package id.fenrorel.app

class OvertimeUploadSlot(val kind: String) {
    val key: String = OvertimeKeys.file()
    var attempts = 0
        private set

    fun nextAttemptKey(): String {
        attempts += 1
        return key
    }
}
