// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

/** Which camera to open. Both lenses see the same frame files. */
class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}
