// Stand-in for com.google.mlkit.vision.face.FaceDetection. It reports the face a frame holds: the
// box from the frame's pixels (each region that stands out from the background colour), and the
// pose and smile that the frame file declares in a sidecar next to it, e.g. frame1.png with
// frame1.face (or frame1.json) holding {"yaw": 20, "pitch": 0, "smile": 0.8}. Without a sidecar:
// yaw 0, pitch 0, smile null.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.sqrt

object FaceDetection {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "face-detection").apply { isDaemon = true } }

    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = object : FaceDetector {
        @Volatile private var closed = false

        override fun process(image: InputImage): Task<List<Face>> =
            if (closed) Tasks.forException(IllegalStateException("Face detector is closed"))
            else Tasks.call(worker) { detect(image, options) }

        override fun close() {
            closed = true
        }
    }

    private fun detect(image: InputImage, options: FaceDetectorOptions): List<Face> {
        val upright = if (image.rotationDegrees == 0) image.bitmap else Bitmap.createBitmap(
            image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true,
        )
        val declared = declared(image.source)
        val yaw = declared.optDouble("yaw", 0.0).toFloat()
        val pitch = declared.optDouble("pitch", 0.0).toFloat()
        val smile = if (declared.isNull("smile") || options.classificationMode != FaceDetectorOptions.CLASSIFICATION_MODE_ALL) null
        else declared.getDouble("smile").toFloat()
        return regions(upright).map { Face(it, yaw, pitch, smile) }
    }

    /** The frame's sidecar: same path with extension .face or .json; empty when there is none. */
    private fun declared(frame: File?): JSONObject {
        frame ?: return JSONObject()
        val sidecar = listOf("face", "json").map { File(frame.parentFile, "${frame.nameWithoutExtension}.$it") }
            .firstOrNull { it.isFile } ?: return JSONObject()
        return JSONObject(sidecar.readText())
    }

    /**
     * Boxes of the regions of pixels that differ clearly from the background colour (the median of
     * the border pixels), largest first. Specks under 0.2% of the frame, and regions under a quarter
     * of the largest one, are not faces. Large frames are read on a coarser grid.
     */
    private fun regions(bitmap: Bitmap): List<Rect> {
        val step = ceil(sqrt(bitmap.width.toDouble() * bitmap.height / MAX_SAMPLES)).toInt().coerceAtLeast(1)
        val grid = if (step == 1) bitmap else Bitmap.createScaledBitmap(bitmap, bitmap.width / step, bitmap.height / step, false)
        val w = grid.width
        val h = grid.height
        if (w < 3 || h < 3) return emptyList()
        val pixels = IntArray(w * h)
        grid.getPixels(pixels, 0, w, 0, 0, w, h)
        val border = (0 until w).flatMap { listOf(it, (h - 1) * w + it) } + (1 until h - 1).flatMap { listOf(it * w, it * w + w - 1) }
        val background = IntArray(3) { c -> border.map { channel(pixels[it], c) }.sorted()[border.size / 2] }
        val marked = BooleanArray(pixels.size) { i -> (0..2).any { c -> abs(channel(pixels[i], c) - background[c]) > DIFFERENCE } }
        val found = mutableListOf<Pair<Int, Rect>>()
        val stack = IntArray(pixels.size)
        for (start in marked.indices) {
            if (!marked[start]) continue
            marked[start] = false
            stack[0] = start
            var top = 1
            var size = 0
            var left = w; var right = -1; var upper = h; var lower = -1
            while (top > 0) {
                val at = stack[--top]
                val x = at % w
                val y = at / w
                size++
                left = minOf(left, x); right = maxOf(right, x); upper = minOf(upper, y); lower = maxOf(lower, y)
                for (next in intArrayOf(if (x > 0) at - 1 else -1, if (x < w - 1) at + 1 else -1, at - w, at + w)) {
                    if (next in marked.indices && marked[next]) { marked[next] = false; stack[top++] = next }
                }
            }
            if (size >= maxOf(MIN_PIXELS, pixels.size / 500)) {
                found.add(size to Rect(left * step, upper * step, minOf((right + 1) * step, bitmap.width), minOf((lower + 1) * step, bitmap.height)))
            }
        }
        val largest = found.maxOfOrNull { it.first } ?: return emptyList()
        return found.filter { it.first * 4 >= largest }.sortedByDescending { it.first }.map { it.second }
    }

    private fun channel(pixel: Int, c: Int) = (pixel shr (16 - 8 * c)) and 0xFF

    private const val DIFFERENCE = 40
    private const val MIN_PIXELS = 16
    private const val MAX_SAMPLES = 600_000
}
