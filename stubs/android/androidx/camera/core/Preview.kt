// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

import android.graphics.Bitmap
import java.io.File

/** Shows the camera's frames on a surface provider (a PreviewView). */
class Preview private constructor() : UseCase() {
    @Volatile private var provider: SurfaceProvider? = null
    @Volatile private var shown: File? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        this.provider?.onFrame(null)
        this.provider = provider
        shown = null
    }

    override fun onFrame(frame: File, timestamp: Long) {
        val target = provider ?: return
        if (frame == shown) return
        // A frame file that cannot be decoded shows nothing and is tried again on the next tick.
        val bitmap = decodeFrame(frame) ?: return
        shown = frame
        target.onFrame(bitmap)
    }

    override fun onIdle() {
        shown = null
        provider?.onFrame(null)
    }

    class Builder {
        fun build(): Preview = Preview()
    }

    /** Receives each new frame on the camera's frame thread; null when the stream stops. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap?)
    }
}
