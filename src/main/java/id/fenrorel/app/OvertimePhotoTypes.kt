/*
 * Maps photo and video MIME types to file extensions. Anything unlisted defaults to jpg or mp4.
 */
package id.fenrorel.app

internal object OvertimePhotoTypes {
    // Format foto yang dapat didekode.
    val decodable: Set<String> = setOf("image/jpeg", "image/png", "image/webp")

    /**
     * An unlisted image type such as image/heic still gets jpg.
     */
    fun extension(mime: String): String = when (mime) {
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> "jpg"
    }

    fun videoExtension(mime: String): String = when (mime) {
        "video/quicktime" -> "mov"
        "video/webm" -> "webm"
        else -> "mp4"
    }
}
