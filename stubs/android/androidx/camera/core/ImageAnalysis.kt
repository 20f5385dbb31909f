// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

import android.util.Size
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Hands frames to the analyzer on its executor, one at a time: a tick while the previous frame is
 * still open is dropped (keep only latest). Frames come at the size of their files.
 */
class ImageAnalysis private constructor() : UseCase() {
    private class Target(val executor: Executor, val analyzer: Analyzer)

    @Volatile private var target: Target? = null
    private val pending = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = Target(executor, analyzer)
    }

    fun clearAnalyzer() {
        target = null
    }

    override fun onFrame(frame: File, timestamp: Long) {
        val to = target ?: return
        if (!frame.isFile || !pending.compareAndSet(false, true)) return
        try {
            val image = FrameProxy(frame, timestamp, viewPort) { pending.set(false) }
            to.executor.execute { to.analyzer.analyze(image) }
        } catch (e: RuntimeException) {
            // A shut-down executor or an unreadable file: no frame on this tick.
            pending.set(false)
        }
    }

    class Builder {
        fun setTargetResolution(size: Size): Builder = this
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
