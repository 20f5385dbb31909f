/*
 * Summarizes attachments as text such as "2 foto, 1 video". Anything that is not a video counts as
 * a photo. Zero counts are left out, so an empty list gives an empty string.
 */
package id.fenrorel.app

object OvertimeAttachmentCount {
    fun text(list: List<OvertimeAttachmentRef>): String {
        val videos = list.count { it.isVideo }
        val photos = list.size - videos
        return listOfNotNull(
            photos.takeIf { it > 0 }?.let { "$it foto" },
            videos.takeIf { it > 0 }?.let { "$it video" },
        ).joinToString(", ")
    }
}
