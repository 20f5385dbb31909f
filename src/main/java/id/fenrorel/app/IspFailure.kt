/*
 * Holds one failure reply's status, error code, message and optional details, and turns fixed code
 * strings into flags.
 */
package id.fenrorel.app

data class IspFailure(
    val status: Int,
    val code: String,
    val message: String,
    val waitSeconds: Int?,
    val distanceM: Int?,
    val missing: List<String>,
    val networkCheck: IspNetworkCheck?,
) {
    /**
     * Each flag is an exact string match, so a differently spelled code gives false.
     */
    val needsCustomerPoint: Boolean get() = code == "NO_CUSTOMER_POINT"

    val waitSecondFix: Boolean get() = code == "WAIT_SECOND_FIX"

    /** Busy, rate-limited, or no HTTP status at all (network failure). */
    val retryLater: Boolean get() = code == "BUSY" || code == "RATE_LIMITED" || status == 0
}
