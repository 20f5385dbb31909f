// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

/** A picture that could not be taken: no bound camera, a closed camera, or no frame file. */
class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)
