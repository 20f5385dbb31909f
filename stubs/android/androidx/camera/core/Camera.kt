// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

interface Camera {
    val cameraInfo: CameraInfo
}

/**
 * The camera bound to one lifecycle owner. While the owner is started, a frame thread ticks every
 * FRAME_MS: each tick moves to the next frame file (the last one repeats) and hands it to every
 * bound use case. The camera closes when the owner is destroyed or its last use case is unbound.
 * Binding, unbinding and the lifecycle run on the main thread.
 */
internal class FrameCamera(
    val owner: LifecycleOwner,
    val lensFacing: Int,
    private val frames: List<File>,
    private val onClosed: (FrameCamera) -> Unit,
) : Camera, CameraInfo, LifecycleEventObserver {
    private val useCases = CopyOnWriteArrayList<UseCase>()
    private val state = MutableLiveData(CameraState.create(CameraState.Type.PENDING_OPEN))
    private val ticker = Executors.newSingleThreadScheduledExecutor { Thread(it, "camera-frames").apply { isDaemon = true } }
    private var next = 0
    private var closed = false
    @Volatile var running = false
        private set
    /** The frame the camera sees now: what a picture taken now shows. */
    @Volatile var current: File? = frames.firstOrNull()
        private set

    override val cameraInfo: CameraInfo get() = this
    override val cameraState: LiveData<CameraState> get() = state

    init {
        ticker.scheduleWithFixedDelay(::tick, 0, FRAME_MS, TimeUnit.MILLISECONDS)
        owner.lifecycle.addObserver(this)
    }

    fun attach(useCase: UseCase) {
        check(useCase.camera == null || useCase.camera === this) { "Use case is already bound to another camera" }
        if (useCases.addIfAbsent(useCase)) useCase.camera = this
    }

    fun detach(useCase: UseCase) {
        if (!useCases.remove(useCase)) return
        useCase.camera = null
        useCase.onIdle()
        if (useCases.isEmpty()) close()
    }

    fun close() {
        if (closed) return
        closed = true
        running = false
        ticker.shutdownNow()
        owner.lifecycle.removeObserver(this)
        useCases.forEach(::detach)
        state.value = CameraState.create(CameraState.Type.CLOSED)
        onClosed(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                running = frames.any { it.isFile }
                state.value = if (running) CameraState.create(CameraState.Type.OPEN)
                else CameraState.create(CameraState.Type.CLOSED, CameraState.ERROR_CAMERA_FATAL_ERROR)
            }
            Lifecycle.Event.ON_STOP -> {
                running = false
                useCases.forEach { it.onIdle() }
                if (state.value?.error == null) state.value = CameraState.create(CameraState.Type.CLOSED)
            }
            Lifecycle.Event.ON_DESTROY -> close()
            else -> Unit
        }
    }

    private fun tick() {
        if (!running) return
        val frame = frames.getOrNull(next) ?: return
        current = frame
        if (next < frames.lastIndex) next++
        val timestamp = SystemClock.elapsedRealtimeNanos()
        // A use case that throws must not stop the ticker, which would end all later frames.
        useCases.forEach { runCatching { it.onFrame(frame, timestamp) } }
    }

    companion object {
        const val FRAME_MS = 100L
    }
}
