// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

import java.io.File

/** Something bound to a camera. The camera hands it each frame file while it runs. */
abstract class UseCase {
    @Volatile internal var camera: FrameCamera? = null
    /** The part of each frame the app shows, when the use case was bound in a group with one. */
    @Volatile internal var viewPort: ViewPort? = null

    /** Called on the camera's frame thread on every tick while the camera is open. */
    internal abstract fun onFrame(frame: File, timestamp: Long)

    /** Called when the camera closes or the use case is unbound. */
    internal open fun onIdle() {}
}
