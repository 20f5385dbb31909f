/*
 * Spaces face captures at least 400 ms apart by camera timestamp. ready passes the first frame
 * after reset, and captured records the frame taken.
 */
package id.fenrorel.app

class FaceFrameSpacing {
    private var last: Long? = null
    fun reset() { last = null }
    fun ready(timestampNanos: Long): Boolean {
        val previous = last ?: return true
        return timestampNanos > previous && timestampNanos - previous >= 400_000_000L
    }
    fun captured(timestampNanos: Long) { last = timestampNanos }
}
