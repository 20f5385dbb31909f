/*
 * Collects up to limit photos from the camera or the picker, prepares them on a background thread,
 * shows a preview row with a delete button for each, and exports them as base64 JPEG data URIs.
 * The files list, the preparing flag and the released flag are shared by picking, rendering,
 * restoring and export. encoded() must wait until preparation ends, and release() ends the view's
 * life, so later input is discarded.
 */
package id.fenrorel.app

import android.net.Uri
import android.util.Base64
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONArray

class PhotoSetView(
  private val activity: MainActivity,
  private val ui: NativeUi,
  val limit: Int,
) : LinearLayout(activity) {
  private val files = mutableListOf<java.io.File>()
  private val previews = ui.col()
  private val state = ui.text("", 12f, ui.muted)
  /**
   * Set only by release(); after that, incoming inputs and any photos still being prepared are
   * deleted rather than kept.
   */
  private var released = false
  /**
   * True while the background thread runs; it blocks new picks and makes encoded() fail.
   */
  var preparing = false
    private set
  /** The screen's draft, saved before the camera or picker opens (MainActivity.pickEvidence). */
  var draft: (() -> BioDraft)? = null

  init {
    orientation = VERTICAL
    addView(state); addView(previews)
    val actions = ui.row()
    actions.addView(ui.button("Ambil foto", false) { pick(true) }, LayoutParams(0, -2, 1f))
    actions.addView(ui.button("Pilih foto", false) { pick(false) }, LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(8) })
    addView(actions, LayoutParams(-1, -2).apply { topMargin = ui.dp(12) })
    render()
  }

  private fun pick(camera: Boolean) {
    if (preparing || released) return
    if (files.size >= limit) { ui.message("Batas foto", "Maksimal $limit foto. Hapus salah satu untuk mengganti."); return }
    activity.pickEvidence(camera, draft?.invoke()) { uris -> accept(uris) }
  }

  fun accept(uris: List<Uri>) {
    // Inputs are still passed to discardEvidenceInput when refused, so none are left behind.
    if (released || preparing) { uris.forEach(activity::discardEvidenceInput); return }
    // Takes only the free slots; for example, with limit 5, three files and four uris, two are
    // selected and two are discarded.
    val selected = uris.take((limit - files.size).coerceAtLeast(0))
    uris.drop(selected.size).forEach(activity::discardEvidenceInput)
    if (selected.isEmpty()) return
    preparing = true
    state.text = "Menyiapkan ${selected.size} foto…"
    // Each uri is wrapped in its own runCatching, so one failure keeps the others, and its input
    // is discarded whether or not preparation succeeded.
    thread {
      val results = selected.map { uri ->
        runCatching { CaptureRestore.named(TaskEvidence.prepare(activity, uri)) }
          .also { activity.discardEvidenceInput(uri) }
      }
      activity.runOnUiThread {
        preparing = false
        // The view was released mid-work, so release() has already cleared files; the new results
        // are deleted instead of added.
        if (released) {
          results.forEach { it.getOrNull()?.delete() }
        } else {
          files += results.mapNotNull { it.getOrNull() }
          render()
          // Only the first failure is reported, even if several photos failed.
          results.firstOrNull { it.isFailure }?.exceptionOrNull()?.let {
            ui.message("Foto belum disiapkan", it.message ?: "Pilih foto yang valid.")
          }
        }
      }
    }
  }

  private fun render() {
    state.text = "${files.size} / $limit foto • maksimal 1280 px"
    previews.removeAllViews()
    files.forEachIndexed { index, file ->
      val row = ui.row()
      val preview = ImageView(activity).apply {
        setImageURI(Uri.fromFile(file)); scaleType = ImageView.ScaleType.CENTER_CROP
        contentDescription = "Foto ${index + 1}"
        background = ui.shape(0xffe5eef3.toInt(), 12); clipToOutline = true
      }
      row.addView(preview, LayoutParams(ui.dp(76), ui.dp(76)))
      row.addView(ui.text("Foto ${index + 1}\n${file.length() / 1024} KB", 12f, ui.muted), LayoutParams(0, -2, 1f).apply { marginStart = ui.dp(12) })
      row.addView(ui.button("Hapus", false) { files.remove(file); file.delete(); render() }, LayoutParams(-2, -2))
      ui.add(previews, row, bottom = 10)
    }
  }

  fun count() = files.size
  fun encoded(): JSONArray {
    // Throws IllegalStateException while photos are still being prepared.
    check(!preparing)
    return JSONArray().apply {
      files.forEach { put("data:image/jpeg;base64," + Base64.encodeToString(it.readBytes(), Base64.NO_WRAP)) }
    }
  }
  fun snapshot() = CaptureRestore.snapshotNames(files.map { it.name })
  fun restore(names: List<String>) {
    // After release, the named files are discarded instead of being restored.
    if (released) { CaptureRestore.discard(CaptureRestore.dir(activity.cacheDir), names); return }
    val restored = CaptureRestore.restorable(CaptureRestore.dir(activity.cacheDir), names)
      .filter { candidate -> files.none { it.name == candidate.name } }
    val capacity = (limit - files.size).coerceAtLeast(0)
    // Files beyond the free capacity are deleted from disk, not just ignored.
    restored.drop(capacity).forEach(java.io.File::delete)
    files += restored.take(capacity)
    render()
  }
  fun release() {
    released = true
    // Files for which bioKeeps returns true stay on disk; all others are deleted.
    files.forEach { if (!activity.bioKeeps(it.name)) it.delete() }
    files.clear()
  }
}
