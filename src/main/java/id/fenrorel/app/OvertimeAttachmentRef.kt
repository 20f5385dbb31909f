/*
 * Attachment metadata. It counts as a video when either the kind or the MIME type says so, and it
 * builds its own API path from the id.
 */
package id.fenrorel.app

data class OvertimeAttachmentRef(
    val id: Long,
    val name: String,
    val kind: String,
    val mime: String,
    val size: Long,
) {
    val isVideo: Boolean get() = kind == "video" || mime.startsWith("video/")
    val path: String get() = "/api/v1/overtime/attachments/$id"
}
