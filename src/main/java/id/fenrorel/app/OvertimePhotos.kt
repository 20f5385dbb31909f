/*
 * Builds and manages the attachment section of an overtime request form. It loads the server's
 * attachment policy and lets the user pick or capture photos and videos within that policy. Each
 * selected file is read and checked on a background thread, then uploaded under one draft key, and
 * its server ID is stored. Control runs from loadPolicy or a pick button, through the worker
 * thread and back on the UI thread, to add, upload and the reply callback. Each of these steps
 * ends in render, which rebuilds every child view from the shared items, state, selection, frozen
 * and expires. attach must be called at submit time and throws unless OvertimeFormRules.ready
 * accepts the current state.
 */
package id.fenrorel.app

import android.graphics.BitmapFactory
import android.os.SystemClock
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The activity supplies the pickers, the HTTP helpers, the content resolver and the UI thread; ui
 * builds every view added here.
 */
class OvertimePhotos(
    private val activity: MainActivity,
    private val ui: NativeUi,
) : LinearLayout(activity) {
    // Kunci draf yang dikirim bersama setiap unggahan dan saat submit.
    private val draft = OvertimeKeys.draft()
    /**
     * This value is invoked as current() in the picker callbacks; when it returns false, the
     * finished read is dropped instead of being added to items.
     */
    private val current = activity.overtimeScope()
    /**
     * One attachment: photos hold their bytes in memory, while videos hold a copied file plus its
     * duration; upload sends the file when present, otherwise the bytes.
     */
    internal class Item(
        val slot: OvertimeUploadSlot,
        val mime: String,
        val name: String,
        val bytes: ByteArray? = null,
        val file: File? = null,
        // Durasi video dalam milidetik.
        val durationMs: Long = 0,
    ) {
        // pickVideo creates slots of kind "video" and pick creates "foto", so this flag separates
        // the two everywhere.
        val video: Boolean get() = slot.kind == "video"
        // True while an upload or DELETE request for this item is in flight; it blocks remove,
        // retry and new picks.
        var busy = false
        var error: String? = null
        // The server ID, set only when a successful reply carries a positive berkas.id; attach
        // needs it on every item.
        var id: Long? = null
        // Set when an upload returned no ID but the server may still have stored the file; remove
        // then refuses to drop the item locally.
        var uncertain = false
    }
    /**
     * List order is both the display order and the order of IDs sent in lampiran.
     */
    internal val items = mutableListOf<Item>()
    private var state: OvertimePolicyState = OvertimePolicyState.Loading
    /**
     * Guards against a second policy request while one is pending.
     */
    private var loading = false
    /**
     * Long.MAX_VALUE until the first item is added; it is set again only by the next add that
     * finds the list empty.
     */
    private var expires = Long.MAX_VALUE
    // Lampiran tetap diblokir sampai user memilih sendiri untuk mengulang
    // atau mengabaikan gagal baca.
    private val selection = OvertimeSelection()
    private val actions = ui.col()
    private val list = ui.col()
    /**
     * Set from outside; when true, picking, uploading, removing, ignoring a failure and reloading
     * the policy are all no-ops, and the flag is passed to the submit check.
     */
    var frozen = false
    /**
     * Renders right away with state Loading so the pick buttons vanish until the reply arrives;
     * the reply then replaces state and renders again.
     */
    private fun loadPolicy() {
        if (loading) return
        loading = true
        state = OvertimePolicyState.Loading
        activity.overtimeRequest("/api/v1/overtime/attachments/policy") { reply ->
            loading = false
            state = OvertimePolicyState.from(reply)
            render()
        }
        render()
    }

    /**
     * Null for every state except Ready, so each pick path treats a missing policy as unavailable.
     */
    private val policy: OvertimePolicy?
        get() = (state as? OvertimePolicyState.Ready)?.policy

    // Sedang menunggu hasil picker foto/video.
    private val picking: Boolean
        get() = selection.pending

    /**
     * The upload directory is cleared before any video can be copied into it, and loadPolicy runs
     * last because its render needs the containers already added.
     */
    init {
        orientation = VERTICAL
        // Hapus berkas unggahan sisa dari sesi sebelumnya.
        OvertimeMediaProbe.uploadDir(activity).deleteRecursively()
        ui.add(this, ui.text("Lampiran pengajuan lembur", 16f, ui.muted, true))
        ui.add(this, actions)
        ui.add(this, list)
        loadPolicy()
    }

    private fun unavailable() {
        when (val s = state) {
            OvertimePolicyState.Unsupported -> ui.message(
                "Foto belum tersedia",
                "Server ini belum mendukung lampiran lembur. Pengajuan tanpa lampiran tetap bisa dikirim.",
            )
            is OvertimePolicyState.Failed -> ui.message("Batas lampiran belum dimuat", s.message)
            else -> ui.message("Memuat batas lampiran", "Tunggu sebentar, batas lampiran sedang dimuat dari server.")
        }
    }

    /**
     * Counts every item, including failed and uncertain ones; with maxFiles 3 and three items, it
     * shows the limit message and returns false.
     */
    private fun canPick(p: OvertimePolicy): Boolean {
        if (items.size >= p.maxFiles) {
            ui.message("Batas lampiran", "Maksimal ${p.maxFiles} lampiran sesuai server.")
            return false
        }
        return true
    }

    /**
     * The guards run before selection.begin, so a second tap while the picker is open or an upload
     * is running does nothing.
     */
    private fun pick(camera: Boolean) {
        if (frozen || picking) return
        // Jangan memilih lampiran baru selama masih ada unggahan yang berjalan.
        if (items.any { it.busy }) return
        val p = policy
        if (p == null) {
            unavailable()
            return
        }
        if (!canPick(p)) return
        selection.begin()
        activity.pickOvertimePhoto(camera) { uri ->
            selection.result(uri != null)
            if (uri == null) return@pickOvertimePhoto render()
            // Baca dan dekode foto di thread terpisah, bukan di UI thread.
            Thread {
                // Any exception inside this block becomes a failed Result handled on the UI
                // thread.
                val result = runCatching {
                    val bytes = activity.contentResolver.openInputStream(uri)?.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        var total = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            total += read
                            // The check runs before the chunk is written; e.g. with maxBytes at 5
                            // MB, a 6 MB stream fails once the running total passes 5 MB, and no
                            // more than 5 MB ever reaches output.
                            if (total > p.maxBytes) {
                                // Batas ukuran diperiksa pada byte yang benar-benar dibaca.
                                throw IllegalArgumentException(
                                    "Foto melebihi batas ${OvertimeSize.text(p.maxBytes)} per foto dari server.",
                                )
                            }
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    } ?: throw IllegalStateException("Foto tidak dapat dibaca.")
                    // inJustDecodeBounds reads only the header, so type and dimensions are known
                    // without allocating pixels.
                    val bounds = BitmapFactory.Options()
                    bounds.inJustDecodeBounds = true
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                    val mime = OvertimeVideoRules.normalizeMime(bounds.outMimeType)
                        ?: throw IllegalStateException("Pilih foto JPEG, PNG, atau WEBP yang valid.")
                    // Format harus diizinkan server dan dapat didekode perangkat.
                    if (mime !in p.photoMimes || mime !in OvertimePhotoTypes.decodable ||
                        bounds.outWidth <= 0 || bounds.outHeight <= 0
                    ) throw IllegalArgumentException("Format foto tidak diizinkan server.")
                    val slot = OvertimeUploadSlot("foto")
                    // The upload name is the first 8 characters of a random UUID plus an extension
                    // chosen from the MIME type.
                    val name = "lembur_${UUID.randomUUID().toString().take(8)}.${OvertimePhotoTypes.extension(mime)}"
                    Item(slot, mime, name, bytes)
                }
                activity.runOnUiThread {
                    // finishOvertimeCapture runs before the current() check, so it happens even
                    // when the form is no longer active.
                    activity.finishOvertimeCapture(uri)
                    if (!current()) return@runOnUiThread
                    val failure = result.exceptionOrNull()
                    // Passes null on success, or the exception message, falling back to a generic
                    // text when the exception has none.
                    selection.readFinished(
                        failure?.message ?: if (result.isFailure) "Foto tidak dapat dibaca." else null,
                    )
                    result.onSuccess { add(it, p) }
                        .onFailure { ui.message("Foto belum ditambahkan", it.message ?: "Foto tidak dapat dibaca.") }
                    render()
                }
            }.start()
        }
    }

    /**
     * Same guards as pick, plus the server's video switch; the picker also receives the policy's
     * duration and byte limits.
     */
    private fun pickVideo(camera: Boolean) {
        if (frozen || picking) return
        if (items.any { it.busy }) return
        val p = policy
        if (p == null) {
            unavailable()
            return
        }
        // Server belum mengaktifkan video: tolak sebelum membuka picker.
        if (!p.videoEnabled) {
            ui.message(
                "Video belum didukung",
                "Server belum mengaktifkan lampiran video. Lampirkan foto saja.",
            )
            return
        }
        if (!canPick(p)) return
        selection.begin()
        activity.pickOvertimeVideo(camera, p.videoMaxSeconds, p.maxVideoBytes) { uri ->
            selection.result(uri != null)
            if (uri == null) return@pickOvertimeVideo render()
            // Probe dan salin video di thread terpisah; berkas yang gagal cek
            // langsung dihapus.
            Thread {
                val result = runCatching {
                    val size = OvertimeMediaProbe.size(activity, uri)
                    val (durationMs, probedMime) = OvertimeMediaProbe.duration(activity, uri)
                    // MIME dari ContentResolver dipakai hanya bila berupa video/;
                    // selain itu pakai MIME kontainer hasil probe.
                    val detected = OvertimeMediaProbe.mime(activity, uri)
                    val mime = if (detected?.startsWith("video/") == true) detected else probedMime
                    // Cek ukuran, MIME, dan durasi sebelum menyalin.
                    OvertimeVideoRules.checkBeforeRead(p, mime, size)?.let { throw IllegalStateException(it) }
                    OvertimeVideoRules.checkDuration(p, durationMs)?.let { throw IllegalStateException(it) }
                    // The !! throws inside runCatching if normalizeMime returns null, so that case
                    // also ends as a read failure.
                    val normalized = OvertimeVideoRules.normalizeMime(mime)!!
                    // Salin video ke direktori unggahan app-private.
                    val extension = OvertimePhotoTypes.videoExtension(normalized)
                    val destination = File(OvertimeMediaProbe.uploadDir(activity), "${UUID.randomUUID()}.$extension")
                    // Batas ukuran juga dipasang saat menyalin, bukan hanya pada
                    // metadata: panjang content URI bisa bohong/berubah.
                    val copied = OvertimeMediaProbe.copyBounded(
                        activity,
                        uri,
                        destination,
                        p.maxVideoBytes,
                    )
                    // A copy rejected by checkCopied is deleted before the failure is raised, so
                    // no stray file stays in the upload directory.
                    OvertimeVideoRules.checkCopied(p, copied)?.let {
                        destination.delete()
                        throw IllegalStateException(it)
                    }
                    val slot = OvertimeUploadSlot("video")
                    Item(
                        slot,
                        normalized,
                        "lembur_${UUID.randomUUID().toString().take(8)}.$extension",
                        file = destination,
                        durationMs = durationMs!!,
                    )
                }
                // Computed on the worker thread; the UI-thread block only reads it.
                val failure = result.exceptionOrNull()
                activity.runOnUiThread {
                    activity.finishOvertimeVideo()
                    if (!current()) {
                        // Formulir sudah tidak aktif: hapus berkas salinan.
                        result.getOrNull()?.file?.delete()
                        return@runOnUiThread
                    }
                    selection.readFinished(
                        failure?.message ?: if (result.isFailure) "Video tidak dapat dibaca." else null,
                    )
                    result.onSuccess { add(it, p) }
                        .onFailure { ui.message("Video belum ditambahkan", it.message ?: "Video tidak dapat dibaca.") }
                    render()
                }
            }.start()
        }
    }

    /**
     * Example: with ttlSeconds 86,400, expires becomes now + 86,400,000 ms of elapsed realtime,
     * and a TTL of ten years is clamped to 31,536,000 s.
     */
    private fun add(item: Item, p: OvertimePolicy) {
        if (items.isEmpty()) {
            // TTL draf dari server dibatasi paling lama satu tahun.
            expires = android.os.SystemClock.elapsedRealtime() +
                p.ttlSeconds.coerceAtMost(31_536_000L) * 1000
        }
        items += item
        upload(item)
    }

    private fun upload(item: Item) {
        // Cegah request ganda untuk item yang sedang diunggah.
        if (frozen || item.busy) return
        item.busy = true
        item.error = null
        render()
        // A new attempt key is taken from the slot on every call, including retries from the
        // card's button.
        val attemptKey = item.slot.nextAttemptKey()
        // This local function is passed as the reply callback to whichever upload helper runs.
        fun done(reply: ApiReply) {
            item.busy = false
            val id = if (reply.success) OvertimeHistory.longOf(
                reply.json.optJSONObject("berkas")?.opt("id"),
            )?.takeIf { it > 0 } else null
            // Tanpa ID, status 0, 5xx, 2xx, atau 409 berarti hasil unggahan
            // belum pasti.
            val resultUncertain = id == null &&
                    (reply.status == 0 || reply.status >= 500 || reply.status in 200..299 || reply.status == 409)
            item.uncertain = resultUncertain
            item.id = id
            // The error stays set whenever no ID was obtained, which keeps the item pending in
            // attach and shows the retry button.
            item.error = if (id == null) reply.error ?: "ID lampiran tidak valid; coba ulang dengan berkas yang sama." else null
            render()
        }
        item.file?.let {
            activity.overtimeUploadFile(draft, attemptKey, item.name, item.mime, it, ::done)
        } ?: activity.overtimeUpload(draft, attemptKey, item.name, item.mime, item.bytes!!, ::done)
    }

    /**
     * Items with no ID and a definite failure are dropped locally; items with an ID need a server
     * DELETE first.
     */
    private fun remove(item: Item) {
        if (frozen || item.busy) return
        val id = item.id
        if (id == null && !item.uncertain) {
            items -= item
            item.file?.delete()
            render()
            return
        }
        // Unggahan tanpa ID yang hasilnya belum pasti harus diulang dahulu
        // sebelum boleh dihapus.
        if (id == null) {
            ui.message(
                "Selesaikan unggahan dahulu",
                "Coba lagi dengan berkas yang sama sebelum menghapus. Draf yang ditinggalkan dibersihkan server setelah kedaluwarsa.",
            )
            return
        }
        // 404 berarti lampiran sudah tidak ada di server.
        item.busy = true
        render()
        // Sends DELETE with an empty JSON body; on success or 404 the item and its local file go,
        // otherwise the item stays with the reply's error.
        activity.overtimeRequest("/api/v1/overtime/attachments/$id", JSONObject(), "DELETE") { reply ->
            item.busy = false
            if (reply.success || reply.status == 404) {
                items -= item
                item.file?.delete()
            } else item.error = reply.error
            render()
        }
    }

    // Tombol mengikuti status kebijakan lampiran dari server.
    private fun renderActions() {
        // The container is cleared and rebuilt on every render; OvertimeButtons.state decides
        // whether photo and video buttons appear.
        actions.removeAllViews()
        val p = policy
        val buttons = OvertimeButtons.state(state)
        if (p != null && buttons.photo) {
            ui.add(actions, ui.button("Pilih foto") { pick(false) }, topMargin = 8)
            ui.add(actions, ui.button("Ambil foto", false) { pick(true) }, topMargin = 8)
            if (buttons.video) {
                ui.add(
                    actions,
                    ui.button("Pilih video") { pickVideo(false) },
                    topMargin = 8,
                )
                ui.add(
                    actions,
                    ui.button("Rekam video", false) { pickVideo(true) },
                    topMargin = 8,
                )
            }
        } else if (state is OvertimePolicyState.Failed) {
            // A reload button is offered only in the Failed state, and only when no policy is
            // available.
            ui.add(actions, ui.button("Muat ulang batas lampiran", false) {
                if (frozen) return@button
                loadPolicy()
            }, topMargin = 8)
        }
    }

    private fun limits(): String? = when (val s = state) {
        OvertimePolicyState.Loading -> "Memuat batas lampiran dari server…"
        OvertimePolicyState.Unsupported -> "Foto belum tersedia: server ini belum mendukung lampiran lembur."
        is OvertimePolicyState.Failed -> s.message
        is OvertimePolicyState.Ready -> OvertimeLimitsText.of(s.policy)
    }

    /**
     * Clears both containers and rebuilds them from current state, and each photo preview is
     * decoded again on every call.
     */
    internal fun render() {
        renderActions()
        list.removeAllViews()
        // Alasan gagal baca dari picker: formulir TERBLOKIR (lihat attach)
        // sampai user memilih ulang atau mengabaikannya secara aktif
        selection.error?.let { reason ->
            ui.add(
                list,
                ui.text("Lampiran gagal: $reason Pilih ulang atau abaikan secara eksplisit sebelum mengirim.", 13f, ui.muted),
                topMargin = 8,
            )
            // Lets the user clear a read failure on purpose; the button is ignored while frozen or
            // while a picker is open.
            ui.add(
                list,
                ui.button("Abaikan lampiran yang gagal dibaca", false) {
                    if (frozen || picking) return@button
                    selection.discardFailure()
                    render()
                },
                topMargin = 8,
            )
        }
        ui.add(list, ui.text("${items.size} lampiran • ${limits()}", 13f, ui.muted), topMargin = 8)
        items.forEach { item ->
            val card = ui.card()
            ui.add(list, card, topMargin = 8)
            if (!item.video) {
                val bytes = item.bytes!!
                val bounds = BitmapFactory.Options()
                bounds.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                val options = BitmapFactory.Options()
                options.inSampleSize = 1
                // Doubles the sample size until both sides fit 320 px; e.g. 1280×960 goes 1, 2, 4
                // and decodes at 320×240.
                while (bounds.outWidth / options.inSampleSize > 320 || bounds.outHeight / options.inSampleSize > 320) options.inSampleSize *= 2
                ui.add(card, ImageView(activity).apply {
                    setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options))
                    adjustViewBounds = true
                    maxHeight = ui.dp(160)
                    contentDescription = "Foto lembur"
                })
            } else {
                val icon = ui.row().apply {
                    addView(LineIcon(activity, "video", ui.red), LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)))
                    // Shows a size of 0 when the item has no file.
                    addView(ui.text("Video ${OvertimeDuration.text(item.durationMs)} • ${OvertimeSize.text(item.file?.length() ?: 0)}", 14f, ui.black, true).apply {
                        setPadding(ui.dp(12), 0, 0, 0); gravity = Gravity.CENTER_VERTICAL
                    })
                }
                ui.add(card, icon)
            }
            val noun = if (item.video) "video" else "foto"
            ui.add(card, ui.text(if (item.busy) "Mengunggah $noun…" else (item.error ?: "${noun.replaceFirstChar { it.uppercase() }} siap dikirim"), 13f, ui.muted), topMargin = 8)
            // Shown for any idle item without an ID, covering both definite failures and uncertain
            // uploads.
            if (item.id == null && !item.busy) ui.add(card, ui.button("Coba unggah lagi") { upload(item) }, topMargin = 8)
            ui.add(card, ui.button("Hapus $noun", false) { remove(item) }, topMargin = 8)
        }
    }

    // Mengisi draft_key dan ID lampiran ke body bila ada lampiran;
    // mengembalikan jumlah lampiran.
    fun attach(body: JSONObject): Int {
        // pending is true for any item lacking an ID or still holding an error.
        val readFailurePending = selection.blocksSubmit
        val busy = items.any { it.busy }
        val pending = items.any { !(it.id != null && it.error == null) }
        val ready = OvertimeFormRules.ready(frozen, readFailurePending, busy, pending, items.isNotEmpty(), SystemClock.elapsedRealtime(), expires)
        if (!ready) {
            throw IllegalStateException("Tunggu atau selesaikan semua lampiran. Lampiran gagal/pending tidak boleh diabaikan; draf kedaluwarsa harus dibuat ulang.")
        }
        // With no items, the body is left untouched and 0 is returned.
        if (items.isNotEmpty()) {
            body.put("draft_key", draft)
            body.put("lampiran", JSONArray(items.map { it.id!! }))
        }
        return items.size
    }

    // Jumlah foto dan video yang dilampirkan.
    val summary: String
        get() {
            // Items not flagged as video count as photos; the rest are videos.
            val fotos = items.count { !it.video }
            val videos = items.size - fotos
            return "$fotos foto, $videos video"
        }

    // Hapus berkas salinan lokal semua lampiran.
    fun discardLocal() = items.forEach { it.file?.delete() }
}
