/*
 * Settings for tracking one ISP task, with optional upload URLs.
 */
package id.fenrorel.app

data class IspTracking(
    val taskId: Long,
    val sendPoints: Boolean,
    val intervalSeconds: Int,
    val locationUrl: String?,
    val batchUrl: String?
)
