/*
 * Runs the identity-card (KTP) flow inside MainActivity: an intro page that offers camera, gallery
 * or manual entry, a CameraX capture screen, a photo review and upload step, and a manual form
 * sent to KtpManual.PATH. Each screen is rebuilt from scratch through body(). The string field
 * page records which screen is showing, so resume() and the tap guards can decide what to redraw
 * or ignore. Async work captures epoch, and camera work also captures cameraEpoch, so results
 * arriving after clear() or stopCamera() are dropped and any temporary photo they made is deleted.
 * While paused, finished replies are parked and delivered by resume(); open() must run first,
 * because intro(), gallery(), review() and result() return early while active is false.
 */
package id.fenrorel.app

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.Executors

/**
 * Bound to one MainActivity, it keeps the camera use cases, the temporary photo and the manual
 * draft alive between screen rebuilds.
 */
internal class KtpScreens(private val activity: MainActivity, private val ui: NativeUi) {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Gallery decoding and capture callbacks run here, one at a time and off the main thread; the
     * executor is shut down only in destroy().
     */
    private val executor = Executors.newSingleThreadExecutor()
    // Stamp compared by late callbacks to detect that the screen has been reset.
    private var epoch = 0

    /**
     * Set by open() and cleared by clear(); renderers and late callbacks check it and stop when it
     * is false.
     */
    private var active = false
    /**
     * While true, finished uploads and manual replies are stored instead of drawn, and gallery
     * results update state without rendering.
     */
    private var paused = false
    /**
     * Values set in this class: intro, camera, preparing, review, sending, accepted, error,
     * manual-loading, manual, manual-sending, manual-error, manual-result; upload(), sendManual()
     * and loadManual() check it to ignore repeated taps.
     */
    private var page = "intro"
    /**
     * Temporary file produced by KtpPhoto; discardPhoto() deletes it when it is replaced, after a
     * successful upload, or on clear().
     */
    private var photo: File? = null
    /**
     * Upload reply that arrived while paused; resume() hands it to result() once.
     */
    private var pendingReply: ApiReply? = null
    /**
     * Manual-flow reply action that arrived while paused; only the latest one is kept, because
     * manualReply() overwrites it.
     */
    private var pendingManual: (() -> Unit)? = null
    /**
     * Re-read from the activity on open() and every intro(); upload() refuses to start while it is
     * null.
     */
    private var policy: KtpPolicy? = null
    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var capture: ImageCapture? = null
    private var scanner: ValueAnimator? = null
    private var previewImage: ImageView? = null
    private var previewView: PreviewView? = null
    private var cameraStatus: TextView? = null
    /**
     * Watchdog posted 10 seconds after binding; removed once the preview streams or when the
     * camera stops.
     */
    private var cameraTimeout: Runnable? = null
    /**
     * Incremented by every stopCamera(), so callbacks from an earlier camera session, including
     * one replaced by configurationChanged(), see a mismatch and do nothing.
     */
    private var cameraEpoch = 0
    /**
     * Keeps a gallery failure that happened while paused, so resume() can show it on the intro
     * page.
     */
    private var preparationError: String? = null
    /**
     * Supplies the request key for each manual send; it is cleared only by clear() or after a
     * server receipt parses.
     */
    private val manualAttempt = KtpManualAttempt()
    /**
     * Field key to typed text, kept in insertion order; it survives form rebuilds and is filled
     * from the server only while it is empty.
     */
    private val manualData = linkedMapOf<String, String>()
    private var manualReceipt: KtpManual.Receipt? = null

    /**
     * Resets every screen field; bumping epoch invalidates in-flight replies. The executor is left
     * running, so open() can follow.
     */
    fun clear() {
        active = false
        epoch++
        stopCamera()
        stopScan()
        discardPhoto()
        pendingReply = null
        policy = null
        page = "intro"
        preparationError = null
        manualAttempt.clear()
        manualData.clear()
        manualReceipt = null
        pendingManual = null
    }

    /**
     * After shutdown the executor rejects new tasks, so gallery() must not be reached after
     * destroy().
     */
    fun destroy() {
        clear()
        executor.shutdown()
    }

    /**
     * The camera is unbound at once, but page stays "camera" so resume() can send the user to
     * intro with a pause notice.
     */
    fun pause() {
        paused = true
        stopCamera()
        stopScan()
    }

    /**
     * Delivers at most one thing per call, in this order: a pending manual action, then a pending
     * upload reply, then a page-based redraw. wasPaused is read before the reset, so a resume with
     * no earlier pause leaves a live camera screen alone.
     */
    fun resume() {
        if (!active || !activity.ktpScreenCurrent()) return
        val wasPaused = paused
        paused = false
        pendingManual?.let {
            pendingManual = null
            it.invoke()
            return
        }
        pendingReply?.let {
            pendingReply = null
            result(it)
            return
        }
        when {
            // The preview is not rebound automatically; the user reopens the camera from intro.
            page == "camera" && wasPaused -> {
                intro("Kamera dijeda. Tekan Buka kamera untuk melanjutkan.")
            }
            // gallery() may have set page to "review" without drawing while paused; this renders
            // it.
            page == "review" -> review()
            page == "preparing" && preparationError != null ->
                intro(preparationError)
        }
    }

    /**
     * camera() begins with stopCamera(), so the old session's callbacks go stale, and rebinding
     * picks up the new display rotation for the capture target.
     */
    fun configurationChanged() {
        if (active && !paused && page == "camera") camera()
    }

    /**
     * Starts from a full clear() so nothing from a previous session leaks into the new one.
     */
    fun open() {
        clear()
        active = true
        paused = false
        policy = activity.ktpPolicy()
        intro()
    }

    /**
     * Every screen starts here, replacing the current surface; protectPersonalCards() is called
     * each time a screen is built.
     */
    private fun body(title: String): LinearLayout {
        val body = ui.surface(title, "Verifikasi identitas", true)
        ui.navigation(null, false)
        activity.protectPersonalCards()
        return body
    }

    private fun text(parent: LinearLayout, value: String) {
        ui.add(parent, ui.text(value, 14f, ui.muted), marginTop = 12)
    }

    /**
     * Three layouts follow from the policy: upload allowed shows camera and gallery; not allowed
     * and not done shows a notice; done and not allowed shows only manual entry, status and help.
     * policy!! assumes ktpPolicy() returned a value.
     */
    private fun intro(error: String? = null) {
        if (!active) return
        page = "intro"
        stopCamera()
        stopScan()
        val body = body("Lengkapi KTP")
        policy = activity.ktpPolicy()
        val current = policy!!
        val card = ui.card()
        ui.add(card, ui.icon("card", ui.red, 36))
        ui.add(
            card,
            ui.text(if (current.done) "KTP sudah diterima" else "Siapkan KTP Anda", 22f, ui.black, true),
            marginTop = 14
        )
        if (current.uploadAllowed) {
            text(card, current.explanation)
            text(card, "Gunakan KTP milik Anda. Pastikan seluruh kartu terlihat, teks jelas, dan tidak silau.")
            ui.add(
                card,
                ui.button("Buka kamera") {
                    // The permission result can arrive after the user left or the flow was
                    // cleared, so both are checked again before drawing.
                    activity.requestKtpCamera { granted ->
                        if (!active || !activity.ktpScreenCurrent()) return@requestKtpCamera
                        if (granted) {
                            camera()
                        } else {
                            intro(
                                "Izin kamera belum diberikan. Izinkan kamera melalui Setelan atau pilih foto dari galeri."
                            )
                        }
                    }
                },
                marginTop = 20
            )
            ui.add(card, ui.button("Pilih dari galeri", false) { activity.pickKtpPhoto() }, marginTop = 12)
        } else if (!current.done) {
            text(
                card,
                "Kebijakan unggah KTP belum lengkap. Sinkronkan akun setelah backend 3.9.63 atau lebih baru tersedia."
            )
        }
        // Manual entry stays available whatever the upload policy says.
        ui.add(card, ui.button("Isi data KTP manual", false) { loadManual() }, marginTop = 12)
        error?.let { text(card, it) }
        ui.add(card, ui.button("Periksa status", false) { activity.refreshSession() }, marginTop = 16)
        ui.add(body, card)
        ui.add(body, ui.button("Akun & bantuan", false) { activity.navigate("Akun") }, marginTop = 14)
    }

    /**
     * Drops replies from an older epoch, after clear(), or when another screen is current; while
     * paused, the action waits in pendingManual.
     */
    private fun manualReply(stamp: Int, action: () -> Unit) {
        if (!active || stamp != epoch || !activity.ktpScreenCurrent()) return
        if (paused) pendingManual = action else action()
    }

    /**
     * Guarded against re-entry while loading or sending. Any captured photo is discarded because
     * the manual path does not use it.
     */
    private fun loadManual() {
        if (page == "manual-loading" || page == "manual-sending") return
        stopCamera()
        stopScan()
        discardPhoto()
        page = "manual-loading"
        val stamp = epoch
        val body = body("KTP manual")
        text(body, "Memuat data dan status KTP dari server…")
        // The request has no body; the parsed receipt gives the server's current data and status.
        activity.serviceRequest(KtpManual.PATH) { reply ->
            manualReply(stamp) {
                val receipt = if (reply.success) {
                    // A body that fails to parse is treated the same as a failed reply.
                    runCatching { KtpManual.parse(reply.json) }.getOrNull()
                } else {
                    null
                }
                if (receipt == null) {
                    page = "manual-error"
                    val error = body("KTP manual belum tersedia")
                    text(error, KtpManual.error(reply.json, reply.error))
                    ui.add(error, ui.button("Coba muat lagi") { loadManual() }, marginTop = 16)
                    ui.add(error, ui.button("Kembali ke pilihan KTP", false) { intro() }, marginTop = 12)
                } else {
                    manualReceipt = receipt
                    // Local edits win: server data is copied in only when the draft is empty, so
                    // reloading keeps what the user typed.
                    if (manualData.isEmpty()) manualData.putAll(receipt.data)
                    manualForm()
                }
            }
        }
    }

    /**
     * Rebuilds the whole form from manualData on every call, so typed values survive validation
     * rounds. errors maps field keys to messages, and the first key gets focus.
     */
    private fun manualForm(message: String? = null, errors: Map<String, String> = emptyMap()) {
        page = "manual"
        val body = body("Isi data KTP manual")
        val card = ui.card().apply {
            background = ui.shape(Color.WHITE, 12, 0xffe7e7eb.toInt())
        }
        text(
            card,
            "Isi sesuai KTP Anda. Kolom bertanda * wajib saat dikirim. Data lengkap diterima server tanpa verifikasi foto. Foto/scan tetap dapat dipilih dari halaman sebelumnya."
        )
        manualReceipt?.let { text(card, it.description) }
        message?.let { text(card, it) }
        val fields = linkedMapOf<String, View>()
        KtpManual.fields.forEach { field ->
            val label = field.label + if (field.required) " *" else " (opsional)"
            ui.add(card, ui.text(label, 14f, ui.black, true), marginTop = 16)
            // This field is a radio group that stores "L" or "P"; unchecking a button never
            // removes the stored value.
            if (field.key == "jenis_kelamin") {
                val group = RadioGroup(activity).apply {
                    orientation = RadioGroup.VERTICAL
                    contentDescription = label
                }
                listOf("L" to "Laki-laki", "P" to "Perempuan").forEach { (value, title) ->
                    val button = RadioButton(activity).apply {
                        id = View.generateViewId()
                        text = title
                        minHeight = ui.dp(48)
                        setTextColor(ui.black)
                        // Checked state is restored before the listener is attached, so restoring
                        // it does not write back into manualData.
                        isChecked = manualData[field.key] == value
                    }
                    group.addView(button)
                    button.setOnCheckedChangeListener { _, checked ->
                        if (checked) manualData[field.key] = value
                    }
                }
                fields[field.key] = group
                ui.add(card, group)
                errors[field.key]?.let { text(card, it) }
            } else {
                val input = ui.field(
                    label,
                    manualData[field.key].orEmpty()
                ).apply {
                    // The framework's saved state and autofill are kept out, so field contents
                    // come only from manualData.
                    isSaveEnabled = false
                    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                    inputType = when (field.key) {
                        "nik" -> InputType.TYPE_CLASS_NUMBER
                        "tanggal_lahir" -> InputType.TYPE_CLASS_DATETIME or
                            InputType.TYPE_DATETIME_VARIATION_DATE
                        else -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    }
                    error = errors[field.key]
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            // Every keystroke updates the draft untrimmed; KtpManual.values()
                            // later derives the data that is sent.
                            manualData[field.key] = s?.toString().orEmpty()
                        }
                        override fun afterTextChanged(s: Editable?) = Unit
                    })
                }
                fields[field.key] = input
                ui.add(card, input, marginTop = 6)
            }
        }
        ui.add(body, card)
        ui.add(
            body,
            ui.button("Kirim data KTP") { sendManual(true) }.apply {
                backgroundTintList = ColorStateList.valueOf(0xff1273d4.toInt())
            },
            marginTop = 20
        )
        ui.add(body, ui.button("Simpan draf", false) { sendManual(false) }, marginTop = 12)
        ui.add(body, ui.button("Periksa status server", false) { loadManual() }, marginTop = 12)
        ui.add(body, ui.button("Kembali ke foto/scan", false) { intro() }, marginTop = 12)
        // The focus target follows the iteration order of the map from validate(). post defers the
        // scroll until layout has given the view its width and height.
        errors.keys.firstOrNull()?.let { fields[it]?.apply {
            requestFocus()
            post {
                requestRectangleOnScreen(Rect(0, 0, width, height), true)
            }
        } }
    }

    /**
     * submit true sends for acceptance and false saves a draft; validate() gets the same flag.
     * Only the "manual" page may send, so a second tap after page becomes "manual-sending" is
     * ignored.
     */
    private fun sendManual(submit: Boolean) {
        if (page != "manual") return
        val errors = KtpManual.validate(manualData, submit)
        if (errors.isNotEmpty()) {
            manualForm("Periksa kolom yang belum sesuai.", errors)
            return
        }
        val data = KtpManual.values(manualData)
        // The key is taken before the request and stays untouched on failure; only an accepted
        // receipt clears manualAttempt.
        val key = manualAttempt.key(data, submit)
        val stamp = epoch
        page = "manual-sending"
        val body = body(if (submit) "Mengirim KTP manual" else "Menyimpan draf KTP")
        text(body, "Menunggu konfirmasi server. Jangan tutup aplikasi. Jika koneksi gagal, kirim ulang data yang sama menggunakan kunci permintaan yang sama.")
        activity.serviceRequest(
            KtpManual.PATH,
            KtpManual.body(data, submit),
            key
        ) { reply ->
            manualReply(stamp) {
                val receipt = if (reply.success) {
                    runCatching { KtpManual.parse(reply.json) }.getOrNull()
                } else {
                    null
                }
                if (receipt == null) {
                    // On failure the form is redrawn with the server's message, and the draft
                    // stays intact for another try.
                    manualForm(KtpManual.error(reply.json, reply.error))
                } else {
                    manualReceipt = receipt
                    manualAttempt.clear()
                    // After acceptance the local draft is replaced by the server's copy of the
                    // data.
                    manualData.clear()
                    manualData.putAll(receipt.data)
                    page = "manual-result"
                    activity.refreshSession()
                    ui.message(
                        "KTP manual — ${receipt.label}",
                        receipt.description
                    )
                }
            }
        }
    }

    /**
     * Can be called repeatedly. It unbinds only this class's two use cases from the provider and
     * removes the stream observer before dropping the view.
     */
    private fun stopCamera() {
        cameraEpoch++
        cameraTimeout?.let(handler::removeCallbacks)
        cameraTimeout = null
        previewView?.previewStreamState?.removeObservers(activity)
        previewView = null
        preview?.let { provider?.unbind(it) }
        capture?.let { provider?.unbind(it) }
        preview = null
        capture = null
        provider = null
        cameraStatus = null
    }

    /**
     * Each call is a fresh session: stamp ties it to the screen epoch and shot to this camera
     * session, and every callback below checks both.
     */
    private fun camera() {
        stopCamera()
        discardPhoto()
        page = "camera"
        val stamp = epoch
        val shot = cameraEpoch
        val body = body("Foto KTP")
        text(body, "Tempatkan seluruh KTP di dalam bingkai. Pastikan teks terbaca dan tidak terkena pantulan cahaya.")
        val frame = FrameLayout(activity)
        val view = PreviewView(activity).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
        previewView = view
        frame.addView(view, FrameLayout.LayoutParams(-1, -1))
        val guide = KtpGuide(activity)
        frame.addView(guide, FrameLayout.LayoutParams(-1, -1))
        ui.add(body, frame, marginTop = 16, height = 280)
        val status = ui.text("Menyiapkan kamera belakang…", 13f, ui.muted)
        cameraStatus = status
        ui.add(body, status, marginTop = 10)
        // Starts with an empty handler and disabled; the real listener is set once the use cases
        // are bound.
        val take = ui.button("Ambil foto") {}.apply {
            isEnabled = false
            alpha = 0.45f
        }
        ui.add(body, take, marginTop = 18)
        ui.add(body, ui.button("Pilih dari galeri", false) {
            // intro() stops the camera before the picker opens.
            intro()
            activity.pickKtpPhoto()
        }, marginTop = 12)
        ui.add(body, ui.button("Kembali", false) { intro() }, marginTop = 12)

        // Enables capture only while the stream is STREAMING; the observer is removed by
        // stopCamera().
        view.previewStreamState.observe(activity) { state ->
            if (!active || stamp != epoch || shot != cameraEpoch || page != "camera") return@observe
            val ready = state == PreviewView.StreamState.STREAMING
            guide.ready = ready
            guide.invalidate()
            take.isEnabled = ready
            take.alpha = if (ready) 1f else 0.45f
            if (ready) {
                status.text = "Kamera siap • bingkai hijau"
                cameraTimeout?.let(handler::removeCallbacks)
            }
        }

        // Posted so the PreviewView is attached and laid out; before that viewPort is null, which
        // throws the message below and returns to intro.
        view.post {
            if (!active || paused || stamp != epoch || shot != cameraEpoch) return@post
            val future = ProcessCameraProvider.getInstance(activity)
            future.addListener({
                // The provider future completes later on the main executor, by which time the user
                // may have paused or left, so the guards repeat.
                if (!active || paused || stamp != epoch || shot != cameraEpoch) return@addListener
                runCatching {
                    val cameraProvider = future.get().also { provider = it }
                    val viewPort = view.viewPort
                        ?: error("Area kamera belum siap. Coba buka kamera kembali.")
                    val cameraPreview = Preview.Builder().build().also {
                        it.setSurfaceProvider(view.surfaceProvider)
                    }
                    // Rotation is read from the display at bind time, which is why
                    // configurationChanged() rebinds.
                    val imageCapture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .setTargetResolution(Size(1600, 1200))
                        .setTargetRotation(view.display.rotation)
                        .build()
                    preview = cameraPreview
                    capture = imageCapture
                    val group = UseCaseGroup.Builder()
                        .setViewPort(viewPort)
                        .addUseCase(cameraPreview)
                        .addUseCase(imageCapture)
                        .build()
                    // A bind failure is caught by runCatching and shown on intro.
                    cameraProvider.bindToLifecycle(
                        activity,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        group
                    )
                    take.setOnClickListener {
                        // Ignores taps on a button left from an older binding, and double taps
                        // while a capture is running.
                        if (capture != imageCapture || !take.isEnabled) return@setOnClickListener
                        take.isEnabled = false
                        status.text = "Menyiapkan foto…"
                        imageCapture.takePicture(
                            executor,
                            object : ImageCapture.OnImageCapturedCallback() {
                                // Runs on the executor thread; the ImageProxy is closed after
                                // conversion whether or not it succeeded.
                                override fun onCaptureSuccess(image: ImageProxy) {
                                    val result = runCatching { KtpPhoto.camera(activity, image) }
                                    image.close()
                                    activity.runOnUiThread {
                                        // If the session ended meanwhile, including a pause, the
                                        // new file is deleted so no stray temp file remains.
                                        if (!active || paused || stamp != epoch || shot != cameraEpoch) {
                                            result.getOrNull()?.delete()
                                            return@runOnUiThread
                                        }
                                        // Releases the camera before showing the review or error
                                        // page.
                                        stopCamera()
                                        result.getOrNull()?.let {
                                            photo = it
                                            review()
                                        }
                                        result.exceptionOrNull()?.let {
                                            intro(it.message ?: "Foto gagal disiapkan. Ambil ulang.")
                                        }
                                    }
                                }

                                override fun onError(exception: ImageCaptureException) {
                                    activity.runOnUiThread {
                                        if (active && stamp == epoch && shot == cameraEpoch) {
                                            intro("Foto gagal diambil. Coba lagi atau pilih dari galeri.")
                                        }
                                    }
                                }
                            }
                        )
                    }
                    // Only changes the status text after 10,000 ms without a stream; the user
                    // stays on the camera page.
                    cameraTimeout = Runnable {
                        if (active && stamp == epoch && shot == cameraEpoch && !guide.ready) {
                            status.text = "Kamera belum menampilkan gambar. Periksa izin atau pilih dari galeri."
                        }
                    }.also { handler.postDelayed(it, 10_000L) }
                }.onFailure {
                    intro(it.message ?: "Kamera tidak tersedia. Pilih foto dari galeri.")
                }
            }, ContextCompat.getMainExecutor(activity))
        }
    }

    /**
     * Decodes and resizes on the executor. If the flow was cleared or another screen is current,
     * the produced file is deleted.
     */
    fun gallery(uri: Uri) {
        if (!active) return
        stopCamera()
        discardPhoto()
        page = "preparing"
        preparationError = null
        val stamp = epoch
        val body = body("Menyiapkan foto")
        ui.add(body, ProgressBar(activity), height = 42)
        text(body, "Menyesuaikan ukuran foto KTP…")
        executor.execute {
            val result = runCatching { KtpPhoto.gallery(activity, uri) }
            activity.runOnUiThread {
                if (!active || stamp != epoch || !activity.ktpScreenCurrent()) {
                    result.getOrNull()?.delete()
                    return@runOnUiThread
                }
                result.onSuccess {
                    photo = it
                    page = "review"
                    // page is set even while paused so resume() knows to call review().
                    if (!paused) review()
                }.onFailure {
                    preparationError = it.message ?: "Foto tidak dapat dibaca."
                    if (!paused) intro(preparationError)
                }
            }
        }
    }

    /**
     * The ImageView is emptied before its file is deleted.
     */
    private fun discardPhoto() {
        previewImage?.setImageDrawable(null)
        previewImage = null
        photo?.delete()
        photo = null
    }

    /**
     * Shows the current photo and records the view so discardPhoto() can clear it.
     */
    private fun photoView(body: LinearLayout): FrameLayout {
        val frame = FrameLayout(activity)
        val image = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Pratinjau KTP"
            setImageURI(photo?.let(Uri::fromFile))
        }
        previewImage = image
        frame.addView(image, FrameLayout.LayoutParams(-1, -1))
        ui.add(body, frame, marginTop = 16, height = 230)
        return frame
    }

    /**
     * Size uses integer division: a 250,000-byte file shows as 244 KB.
     */
    private fun review() {
        if (!active || photo == null) return
        page = "review"
        stopScan()
        val body = body("Periksa foto KTP")
        photoView(body)
        text(
            body,
            "Pastikan seluruh KTP terlihat dan tulisannya jelas. Foto disiapkan maksimal 1280 px (" +
                "${photo!!.length() / 1024} KB)."
        )
        text(body, policy?.explanation.orEmpty())
        ui.add(body, ui.button("Gunakan foto ini") { upload() }, marginTop = 18)
        ui.add(
            body,
            ui.button("Ambil ulang", false) {
                discardPhoto()
                intro()
            },
            marginTop = 12
        )
    }

    private fun stopScan() {
        scanner?.cancel()
        scanner = null
    }

    /**
     * Needs the review page, a photo and a policy. Setting page to "sending" blocks a second tap.
     */
    private fun upload() {
        if (page != "review") return
        val file = photo ?: return
        val current = policy ?: return
        val stamp = epoch
        page = "sending"
        val body = body(if (current.ai) "Memeriksa KTP…" else "Mengirim KTP…")
        val frame = photoView(body)
        val line = View(activity).apply { setBackgroundColor(0xff18bd97.toInt()) }
        frame.addView(line, FrameLayout.LayoutParams(-1, ui.dp(3)))
        scanner = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1800L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            // The line moves between the top and frame height minus 3 dp; with a 690 px frame and
            // 3 dp = 9 px, a value of 0.5 gives (690 − 9) × 0.5 = 340.5 px, and REVERSE makes it
            // bounce.
            addUpdateListener {
                line.translationY = (frame.height - ui.dp(3)) * it.animatedValue as Float
            }
            start()
        }
        text(body, current.explanation)
        text(body, "Mohon tunggu konfirmasi dari server.")
        // Replies after clear() are ignored. The photo is kept on failure so a retry can reuse it,
        // and delivery waits while paused.
        activity.uploadKtp(file, current) { reply ->
            if (!active || stamp != epoch) return@uploadKtp
            stopScan()
            if (reply.success) discardPhoto()
            if (paused) pendingReply = reply else result(reply)
        }
    }

    /**
     * A successful reply whose body fails to parse is handled as an error.
     */
    private fun result(reply: ApiReply) {
        if (!active) return
        val receipt = if (reply.success) {
            runCatching { KtpReceipt.parse(reply.json) }.getOrNull()
        } else {
            null
        }
        if (receipt == null) {
            page = "error"
            val body = body("KTP belum dikonfirmasi")
            text(
                body,
                reply.error
                    ?: "Penerimaan KTP belum dapat dipastikan. Periksa status sebelum mengirim ulang."
            )
            // Retry leads back to review(). It is offered only while the photo still exists and
            // the error code is neither of the two listed.
            if (photo != null && reply.errorCode !in setOf("KTP_POLICY_CHANGED", "KTP_ALREADY_DONE")) {
                ui.add(body, ui.button("Coba kirim lagi") { review() }, marginTop = 20)
            }
            ui.add(
                body,
                ui.button("Ambil ulang", false) {
                    discardPhoto()
                    intro()
                },
                marginTop = 12
            )
            ui.add(body, ui.button("Periksa status", false) { activity.refreshSession() }, marginTop = 12)
            return
        }
        // On acceptance the photo is deleted and the activity gets the receipt before the summary
        // is drawn.
        discardPhoto()
        page = "accepted"
        activity.acceptKtpReceipt(receipt)
        val body = body("KTP diterima")
        val card = ui.card()
        ui.add(card, ui.text("✓ Foto KTP diterima", 21f, 0xff197450.toInt(), true))
        text(card, if (receipt.ai) "Pemeriksaan otomatis selesai • gratis" else "Foto disimpan untuk diperiksa HR • gratis")
        listOf(
            "nik" to "NIK",
            "nama" to "Nama",
            "kel_desa" to "Kelurahan/desa",
            "kecamatan" to "Kecamatan",
            "kabupaten_kota" to "Kabupaten/kota",
            "provinsi" to "Provinsi"
        ).forEach { (key, name) ->
            label(receipt.data, key, fallback = "").takeIf(String::isNotBlank)?.let {
                text(card, "$name: $it")
            }
        }
        receipt.score?.let { text(card, "Kecocokan nama: $it%") }
        receipt.sizeKb?.let { text(card, "Ukuran tersimpan: $it KB") }
        if (receipt.note.isNotBlank()) text(card, receipt.note)
        ui.add(body, card)
        ui.add(body, ui.button("Lanjutkan") { activity.continueAfterKtp(receipt) }, marginTop = 20)
    }
}
