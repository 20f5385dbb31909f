/*
 * A vertical panel that fetches the overtime history from "/api/v1/overtime" as soon as it is
 * built and shows a loading line until the result arrives. It then replaces that line with one of
 * three things: an error with a retry button, an empty notice, or one card per item. Each
 * attachment on a card gets a button that downloads the file into a freshly cleared view
 * directory. Videos are then handed to the activity, and photos are decoded at reduced size into a
 * dialog. One busy flag is shared by load and open, so each one ignores calls while any request is
 * pending.
 */
package id.fenrorel.app

import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import java.io.File

internal class OvertimeHistoryView(
    private val activity: MainActivity,
    private val ui: NativeUi,
) : LinearLayout(activity) {
    private val list: LinearLayout = ui.col()
    /**
     * Set while a history fetch or attachment download is pending. It is cleared only inside the
     * result callbacks.
     */
    private var busy = false
    /**
     * The byte cap passed to every attachment download. It starts at the fallback limit, and the
     * owner can replace it.
     */
    var maxDownloadBytes: Long = OvertimeDownloadLimit.FALLBACK

    init {
        orientation = VERTICAL
        ui.add(this, ui.text("Riwayat lembur", 16f, ui.muted, true))
        ui.add(this, list)
        load()
    }

    fun load() {
        if (busy) return
        busy = true
        list.removeAllViews()
        ui.add(list, ui.text("Memuat riwayat lembur…", 13f, ui.muted), topDp = 8)
        activity.overtimeRequest("/api/v1/overtime") { result ->
            busy = false
            // Clears the loading line so that a retry does not stack old rows under new ones.
            list.removeAllViews()
            // A failed request and an unparseable body both become null and take the error branch.
            // An empty list counts as a successful, separate case.
            val items = if (result.success) OvertimeHistory.parse(result.json) else null
            if (items == null) {
                ui.add(list, ui.text(result.error ?: "Riwayat lembur belum dapat dimuat.", 13f, ui.muted), topDp = 8)
                // Retry works because busy was already reset at the top of this callback.
                ui.add(list, ui.button("Muat ulang riwayat", false) { load() }, topDp = 8)
                return@overtimeRequest
            }
            if (items.isEmpty()) {
                ui.add(list, ui.text("Belum ada pengajuan lembur.", 13f, ui.muted), topDp = 8)
                return@overtimeRequest
            }
            items.forEach(::row)
        }
    }

    private fun row(item: OvertimeHistoryItem) {
        val card = ui.card()
        ui.add(list, card, topDp = 8)
        ui.add(card, ui.text("${item.date} • ${item.hours}", 15f, ui.black, true))
        ui.add(
            card,
            ui.text(
                item.statusLabel + if (item.attachments.isNotEmpty()) {
                    " • ${OvertimeAttachmentCount.text(item.attachments)}"
                } else "",
                13f,
                ui.muted,
            ),
            topDp = 4,
        )
        if (item.reason.isNotBlank()) ui.add(card, ui.text(item.reason, 13f, ui.muted), topDp = 4)
        item.attachments.forEach { ref ->
            ui.add(
                card,
                ui.button((if (ref.isVideo) "Buka video" else "Lihat foto") + ": ${ref.name}", false) { open(ref) },
                topDp = 8,
            )
        }
    }

    private fun open(ref: OvertimeAttachmentRef) {
        if (busy) return
        busy = true
        // Deleting the whole directory first means only the attachment being opened now sits on
        // disk.
        val dir = OvertimeMediaProbe.viewDir(activity)
        dir.deleteRecursively()
        dir.mkdirs()
        // The extension follows the listed MIME type, so an unknown video type still gets mp4 and
        // an unknown image type gets jpg.
        val ext = if (ref.isVideo) OvertimePhotoTypes.videoExtension(ref.mime)
        else OvertimePhotoTypes.extension(ref.mime)
        val file = File(dir, "lampiran_${ref.id}.$ext")
        Toast.makeText(activity, "Mengunduh lampiran…", Toast.LENGTH_SHORT).show()
        activity.overtimeDownload(ref.id, file, maxDownloadBytes) { result ->
            busy = false
            // A success result with no file on disk is still treated as a failure, and any partial
            // file is removed.
            if (!result.success || !file.isFile) {
                file.delete()
                ui.message("Lampiran belum dapat dibuka", result.error ?: "Lampiran tidak dapat diunduh.")
                return@overtimeDownload
            }
            // MIME dari server hanya dipakai bila berupa gambar atau video.
            val viewMime = OvertimeVideoRules.normalizeMime(result.json.optString("mime"))
                ?.takeIf { it.startsWith("image/") || it.startsWith("video/") }
                ?: ref.mime
            // Video files are left on disk for the activity to play. Photo files are deleted once
            // they are decoded.
            if (viewMime.startsWith("video/")) activity.openOvertimeVideo(file, viewMime) else showPhoto(file, ref.name)
        }
    }

    private fun showPhoto(file: File, name: String) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads only the dimensions without allocating pixels. An unreadable file leaves
        // outWidth at zero or below.
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0) {
            file.delete()
            ui.message("Foto belum dapat dibuka", "Berkas foto tidak dapat dibaca.")
            return
        }
        val options = BitmapFactory.Options()
        var sample = 1
        // Doubles the sample until both sides fit in 1440 px. For 4000x3000 the sample goes 1, 2,
        // 4, giving a 1000x750 decode.
        while ((bounds.outWidth / sample) > 1440 || (bounds.outHeight / sample) > 1440) sample *= 2
        options.inSampleSize = sample
        val bitmap = BitmapFactory.decodeFile(file.path, options)
        // The file is removed after decoding, so the photo lives only in memory while the dialog
        // is open.
        file.delete()
        val view = ImageView(activity).apply {
            setImageBitmap(bitmap)
            adjustViewBounds = true
            contentDescription = name
            setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8))
        }
        AlertDialog.Builder(activity)
            .setTitle(name)
            .setView(view)
            .setPositiveButton("Tutup", null)
            .show()
    }
}
