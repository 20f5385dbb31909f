package id.fenrorel.app

/** Form rules for overtime requests. */
object OvertimeFormRules {
    /** True when a request with this status may still have been applied by the server. */
    fun uncertain(status: Int): Boolean = status == 0 || status == 408 || status >= 500 || status in 200..299

    fun canSubmit(sending: Boolean, unresolved: Boolean): Boolean = !sending && !unresolved

    fun ready(
        frozen: Boolean,
        picking: Boolean,
        pending: Boolean,
        incomplete: Boolean,
        hasPhotos: Boolean,
        now: Long,
        expires: Long,
    ): Boolean = !frozen && !picking && !pending && !incomplete && (!hasPhotos || now < expires)
}
