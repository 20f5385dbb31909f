// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

/** Frames are upright, so rotationDegrees is 0; timestamp is SystemClock.elapsedRealtimeNanos(). */
interface ImageInfo {
    val rotationDegrees: Int
    val timestamp: Long
}

internal class FrameInfo(override val rotationDegrees: Int, override val timestamp: Long) : ImageInfo
