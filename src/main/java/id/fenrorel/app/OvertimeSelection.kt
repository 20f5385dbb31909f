package id.fenrorel.app

/** Tracks one picker callback and the read that follows it. */
class OvertimeSelection {
    var pending = false
        private set
    var error: String? = null
        private set

    val blocksSubmit: Boolean
        get() = pending || error != null

    /** Opening an item picker is itself a picker invocation and must be released by its result. */
    fun begin() {
        pending = true
    }

    /** A returned URI keeps the selection pending until its read finishes. */
    fun result(hasUri: Boolean) {
        // With no URI, the picker was cancelled. The pending state is released and no error is
        // set.
        pending = hasUri
    }

    fun readFinished(failure: String? = null) {
        pending = false
        error = failure
    }

    fun discardFailure() {
        // While a read is pending, its outcome will replace the error anyway.
        if (!pending) error = null
    }
}
