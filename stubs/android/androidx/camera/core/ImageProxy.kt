// Stand-in for the CameraX class of the same name (the phone's camera), fed from image files
// named by the system property `fenrorel.camera.frames`.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import java.io.File
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** One frame. Closing it lets the camera hand the next frame to the analyzer. */
interface ImageProxy : AutoCloseable {
    val imageInfo: ImageInfo
    /** The part of the frame the view port shows; the whole frame without one. */
    val cropRect: Rect
    /** A new bitmap decoded from the frame file each call; the caller owns it. */
    fun toBitmap(): Bitmap
    override fun close()
}

internal class FrameProxy(
    private val file: File,
    timestamp: Long,
    viewPort: ViewPort?,
    private val onClose: () -> Unit,
) : ImageProxy {
    private val closed = AtomicBoolean(false)
    override val imageInfo: ImageInfo = FrameInfo(0, timestamp)
    override val cropRect: Rect

    init {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        decodeFrame(file, bounds)
        cropRect = viewPort?.crop(bounds.outWidth, bounds.outHeight)
            ?: Rect(0, 0, maxOf(bounds.outWidth, 0), maxOf(bounds.outHeight, 0))
    }

    override fun toBitmap(): Bitmap {
        check(!closed.get()) { "Image is already closed" }
        val bitmap = decodeFrame(file) ?: throw IllegalStateException("Frame cannot be decoded: $file")
        FrameFiles.remember(bitmap, file)
        return bitmap
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) onClose()
    }
}

/**
 * Decodes a frame file from its bytes (decoding from a path opens a file descriptor, which
 * Robolectric on JDK 17 cannot close without --add-opens java.base/java.io). Null when unreadable.
 */
internal fun decodeFrame(file: File, options: BitmapFactory.Options? = null): Bitmap? {
    val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
}

/**
 * The frame file each bitmap from toBitmap() was decoded from, so that the face detector can read
 * what the frame declares. Weak keys: a bitmap the app drops is forgotten.
 */
internal object FrameFiles {
    private val files = Collections.synchronizedMap(WeakHashMap<Bitmap, File>())

    fun remember(bitmap: Bitmap, file: File) {
        files[bitmap] = file
    }

    fun of(bitmap: Bitmap): File? = files[bitmap]
}
