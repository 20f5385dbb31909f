// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.lifecycle

import android.content.Context
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FrameCamera
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File

/**
 * Binds use cases to a camera that lives as long as the lifecycle owner. Call it on the main
 * thread. The frames are the files that `fenrorel.camera.frames` names when the camera is bound.
 */
class ProcessCameraProvider private constructor() {
    private val cameras = mutableListOf<FrameCamera>()

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera =
        bind(owner, selector, null, useCases.asList())

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup): Camera =
        bind(owner, selector, group.viewPort, group.useCases)

    fun unbind(vararg useCases: UseCase) {
        checkMainThread()
        useCases.forEach { it.camera?.detach(it) }
    }

    fun unbindAll() {
        checkMainThread()
        cameras.toList().forEach { it.close() }
    }

    fun hasCamera(selector: CameraSelector): Boolean = frames().isNotEmpty()

    private fun bind(owner: LifecycleOwner, selector: CameraSelector, viewPort: ViewPort?, useCases: List<UseCase>): Camera {
        checkMainThread()
        require(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Lifecycle owner is destroyed" }
        val frames = frames()
        require(frames.isNotEmpty()) { "No camera: $PROPERTY names no frame files" }
        val camera = cameras.firstOrNull { it.owner === owner && it.lensFacing == selector.lensFacing }
            ?: FrameCamera(owner, selector.lensFacing, frames) { cameras.remove(it) }.also { cameras.add(it) }
        useCases.forEach {
            it.viewPort = viewPort
            camera.attach(it)
        }
        return camera
    }

    private fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not in the main thread" }

    companion object {
        const val PROPERTY = "fenrorel.camera.frames"
        private val IMAGES = setOf("png", "jpg", "jpeg", "webp", "bmp", "gif")
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(instance); "camera provider" }

        /** The paths in PROPERTY, split by File.pathSeparator; a directory gives its images by name. */
        private fun frames(): List<File> =
            System.getProperty(PROPERTY).orEmpty().split(File.pathSeparator).filter { it.isNotBlank() }.flatMap { path ->
                val file = File(path)
                if (!file.isDirectory) listOf(file)
                else file.listFiles().orEmpty().filter { it.isFile && it.extension.lowercase() in IMAGES }.sortedBy { it.name }
            }
    }
}
