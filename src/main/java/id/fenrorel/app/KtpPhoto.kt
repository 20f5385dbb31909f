/*
 * Turns either a camera frame or a gallery image into a downscaled JPEG file in a private cache
 * folder. The camera path crops to the frame's crop rectangle, rotates upright, then crops again
 * to the rectangle from KtpFrame.box. The gallery path copies the content URI to a temporary file
 * capped at 15 MB, accepts only JPEG or PNG, subsamples large images and applies EXIF orientation.
 * Both paths end in encode, which shrinks the bitmap and writes the file. Each intermediate bitmap
 * is recycled once a new one replaces it, and the caller receives only the File.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.camera.core.ImageProxy
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

object KtpPhoto {
    /**
     * The folder is created again on every call if needed, so a cleared cache does not break later
     * writes.
     */
    private fun dir(c: Context): File = File(c.cacheDir, "ktp-private").apply { mkdirs() }

    fun camera(c: Context, image: ImageProxy): File {
        val raw = image.toBitmap()
        val crop = image.cropRect
        val cropped = Bitmap.createBitmap(raw, crop.left, crop.top, crop.width(), crop.height())
        // createBitmap can hand back the same instance when the crop covers the whole bitmap, so
        // recycling without this identity check would destroy the bitmap still in use.
        if (cropped !== raw) raw.recycle()
        val source = Bitmap.createBitmap(
            cropped, 0, 0, cropped.width, cropped.height,
            Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }, true
        )
        if (source !== cropped) cropped.recycle()
        // The guide rectangle is computed from the rotated size, so this crop must come after the
        // rotation.
        val guide = KtpFrame.box(source.width.toDouble(), source.height.toDouble())
        val focused = Bitmap.createBitmap(
            source, guide.left.toInt(), guide.top.toInt(),
            guide.width.toInt().coerceAtLeast(1), guide.height.toInt().coerceAtLeast(1)
        )
        if (focused !== source) source.recycle()
        return encode(c, focused)
    }

    fun gallery(c: Context, uri: Uri): File {
        val source = File(dir(c), "${UUID.randomUUID()}.source")
        try {
            // A null stream from the resolver fails checkNotNull with the read-error message, and
            // use closes both streams on every exit.
            checkNotNull(c.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(source).use { output ->
                    val buffer = ByteArray(32 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // The limit is checked before each write, so a stream passing 15,728,640
                        // bytes fails on the chunk that crosses it, and finally removes the
                        // partial copy.
                        require(copied <= 15L * 1024 * 1024) { "Foto maksimal 15 MB." }
                        output.write(buffer, 0, read)
                    }
                }
            }) { "Foto tidak dapat dibaca." }
            // A bounds-only decode reads the header without allocating pixels, and a failed header
            // read leaves the width at or below zero, which the check rejects.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(source.path, bounds)
            require(bounds.outWidth > 0 && bounds.outHeight > 0 && bounds.outMimeType in setOf("image/jpeg", "image/png")) {
                "Pilih gambar JPG atau PNG."
            }
            var sample = 1
            // Doubling matches how inSampleSize is applied: a 6000x4000 image tries 6000, then
            // 3000, then 1500, stops at sample 4 and decodes near 1500x1000.
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2560) sample *= 2
            val bitmap = BitmapFactory.decodeFile(source.path, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: error("Foto tidak terbaca.")
            // Orientation comes from the saved file, since the decoded bitmap carries no EXIF
            // data; a missing tag counts as normal and leaves the identity matrix.
            val orientation = ExifInterface(source.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            val matrix = Matrix().also { m ->
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> m.setRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> m.setRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> m.setRotate(-90f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> m.setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> m.setScale(1f, -1f)
                    // Transpose is a 90 degree turn followed by a horizontal mirror; transverse
                    // uses a -90 degree turn with the same mirror.
                    ExifInterface.ORIENTATION_TRANSPOSE -> { m.setRotate(90f); m.postScale(-1f, 1f) }
                    ExifInterface.ORIENTATION_TRANSVERSE -> { m.setRotate(-90f); m.postScale(-1f, 1f) }
                }
            }
            val oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            if (oriented !== bitmap) bitmap.recycle()
            return encode(c, oriented)
        } finally {
            // The temporary source copy is deleted on success and on every failure.
            source.delete()
        }
    }

    private fun encode(c: Context, bitmap: Bitmap): File {
        // The longest side is capped at 1280 without upscaling: 2560x1920 gets scale 0.5 and
        // becomes 1280x960, while 800x600 keeps scale 1.0.
        val scale = minOf(1280.0 / maxOf(bitmap.width, bitmap.height), 1.0)
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true
        )
        if (scaled !== bitmap) bitmap.recycle()
        val out = File(dir(c), "${UUID.randomUUID()}.jpg")
        try {
            // A false result from compress fails require, which the catch below handles like any
            // write error.
            FileOutputStream(out).use { require(scaled.compress(Bitmap.CompressFormat.JPEG, 82, it)) }
            return out
        } catch (error: Exception) {
            // The partial output is deleted before the error is rethrown, so no broken JPEG
            // remains.
            out.delete()
            throw error
        } finally {
            scaled.recycle()
        }
    }
}
