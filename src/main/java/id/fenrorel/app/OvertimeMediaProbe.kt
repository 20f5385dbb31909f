/*
 * Reads size, MIME type and duration for content URIs and copies their bytes into the app cache
 * under a byte cap. The upload and view directories both sit under the same capture cache
 * subdirectory.
 */
package id.fenrorel.app

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal object OvertimeMediaProbe {
    /**
     * A missing, null or negative size column, or a failed query, falls through to the file
     * length. That fallback applies only to file URIs and yields null for a zero-length file.
     */
    fun size(context: Context, uri: Uri): Long? = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0).takeIf { it >= 0 } else null
        }
    }.getOrNull() ?: runCatching {
        if (uri.scheme == "file") uri.path?.let(::File)?.length()?.takeIf { it > 0 } else null
    }.getOrNull()

    fun mime(context: Context, uri: Uri): String? =
        OvertimeVideoRules.normalizeMime(context.contentResolver.getType(uri))

    /**
     * Returns two nulls when the source cannot be opened. Either value can be null alone if its
     * metadata key is absent. The retriever is released on every path.
     */
    fun duration(context: Context, uri: Uri): Pair<Long?, String?> {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
            val mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
            duration to OvertimeVideoRules.normalizeMime(mime)
        } catch (_: Exception) {
            null to null
        } finally {
            runCatching { retriever.release() }
        }
    }

    // Mengembalikan -1 bila ukuran aktual melebihi batas.
    @Throws(IOException::class)
    fun copyBounded(context: Context, uri: Uri, destination: File, maxBytes: Long): Long {
        // Counts each chunk before writing it, so the destination never exceeds maxBytes. With a
        // 100 KiB cap and full 64 KiB reads, the second read reaches 128 KiB and stops after only
        // 64 KiB was written.
        destination.parentFile?.mkdirs()
        return try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destination).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var total = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > maxBytes) {
                            output.close()
                            destination.delete()
                            // This return leaves the function from inside both use blocks, which
                            // still close the streams.
                            return -1
                        }
                        output.write(buffer, 0, read)
                    }
                    return total
                }
            } ?: error("Video tidak dapat dibaca.")
        } catch (e: Exception) {
            // Any failure, including a read error, removes the partial file before rethrowing.
            destination.delete()
            throw e
        }
    }

    fun uploadDir(context: Context): File = File(File(context.cacheDir, CaptureRestore.DIR), "overtime-upload")

    fun viewDir(context: Context): File = File(File(context.cacheDir, CaptureRestore.DIR), "overtime-view")
}
