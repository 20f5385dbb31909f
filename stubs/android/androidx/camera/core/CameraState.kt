// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

/** Open while the owner is started, closed otherwise; an error when no frame file exists. */
abstract class CameraState {
    abstract val type: Type
    abstract val error: StateError?

    enum class Type { PENDING_OPEN, OPEN, CLOSED }

    abstract class StateError {
        abstract val code: Int
    }

    companion object {
        const val ERROR_MAX_CAMERAS_IN_USE = 1
        const val ERROR_CAMERA_IN_USE = 2
        const val ERROR_CAMERA_DISABLED = 5
        const val ERROR_CAMERA_FATAL_ERROR = 6

        internal fun create(type: Type, code: Int? = null): CameraState = object : CameraState() {
            override val type = type
            override val error = code?.let { object : StateError() { override val code = it } }
        }
    }
}
