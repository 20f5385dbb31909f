// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

import android.os.SystemClock
import android.util.Size
import java.io.File
import java.util.concurrent.Executor

/** Takes the frame the camera sees now. Pictures come at the size of their files, upright. */
class ImageCapture private constructor() : UseCase() {
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val camera = camera
        val frame = camera?.current
        val problem = when {
            camera == null -> "Not bound to a valid camera"
            !camera.running -> "Camera is closed"
            frame == null || !frame.isFile -> "No frame file: $frame"
            else -> null
        }
        val timestamp = SystemClock.elapsedRealtimeNanos()
        val crop = viewPort
        executor.execute {
            if (problem != null) callback.onError(ImageCaptureException(problem))
            else callback.onCaptureSuccess(FrameProxy(frame!!, timestamp, crop) {})
        }
    }

    override fun onFrame(frame: File, timestamp: Long) = Unit

    class Builder {
        fun setCaptureMode(mode: Int): Builder = this
        fun setTargetResolution(size: Size): Builder = this
        fun setTargetRotation(rotation: Int): Builder = this
        fun build(): ImageCapture = ImageCapture()
    }

    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) = image.close()
        open fun onError(exception: ImageCaptureException) {}
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
