/*
 * Tracks one biometric operation at a time: begin refuses while one is active, cancel only marks
 * an active one, and finish clears state, returning the mode unless cancelled.
 */
package id.fenrorel.app

class BiometricOperation {
    var mode: String? = null
        private set
    var cancelled = false
        private set
    val active: Boolean get() = mode != null
    fun begin(value: String): Boolean {
        if (active) return false
        mode = value
        cancelled = false
        return true
    }
    fun cancel() {
        if (active) cancelled = true
    }
    fun finish(): String? = (if (cancelled) null else mode).also {
        mode = null
        cancelled = false
    }
}
