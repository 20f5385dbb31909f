/*
 * Runs a camera screen in one of two modes: QR mode decodes a QR code from the back camera and
 * hands back its text, while face mode walks the user through a sequence of poses on the front
 * camera and hands back one JPEG data URL per pose. start builds the layout, waits for the CameraX
 * provider and binds a preview plus an analyzer that runs on a single background thread. Each
 * analyzed frame is rotated upright and then routed to scan or face. Those two methods post their
 * UI work back to the main thread. The processing flag lets only one frame be in flight at a time,
 * and stop tears everything down exactly once, so every callback checks closed before acting.
 */
package id.fenrorel.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Size
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

import java.io.ByteArrayOutputStream
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * qr picks the back camera and QR decoding instead of face capture, and live adds a location panel
 * plus an action button that must arm capture. onFrames receives the encoded frames in sequence
 * order, and onCancel runs on user cancel and on every failure.
 */
internal class NativeCamera(
    private val activity: MainActivity,
    private val ui: NativeUi,
    private val qr: Boolean,
    private val enrollment: Boolean,
    private val glasses: Boolean,
    private val onCancel: () -> Unit,
    private val onQr: (String) -> Unit,
    private val onFrames: (List<String>) -> Unit,
    private val live: LiveAttendanceConfig? = null,
    private val compactEnrollment: Boolean = false,
    private val smileRequired: Boolean = true,
    private val policyFresh: () -> Boolean = { true },
) {
    // A single thread, so analyzer callbacks never overlap. stop shuts it down.
    private val executor = Executors.newSingleThreadExecutor()
    private val main = ContextCompat.getMainExecutor(activity)
    // Set by the analyzer when it accepts a frame. It is cleared in scan's finally, in face's
    // complete listener or in the analyzer's catch, and until then new frames are dropped.
    private val processing = AtomicBoolean(false)
    private val handler = Handler(Looper.getMainLooper())
    // Posted 20 seconds after start and removed by the stream observer as soon as the preview
    // reaches STREAMING. If it still runs, the preview never appeared and the screen fails.
    private val previewTimeout = Runnable {
        if (!closed && preview.previewStreamState.value != PreviewView.StreamState.STREAMING) {
            fail("Pratinjau kamera belum muncul. Tutup aplikasi lain yang memakai kamera, pastikan akses kamera perangkat aktif, lalu coba lagi.")
        }
    }
    // The elapsedRealtime of the last action-button tap. face disarms once more than 45 000 ms
    // have passed since then.
    private var captureStarted = 0L
    private var provider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    private var boundCamera: Camera? = null
    private var actionButton: TextView? = null
    // Without a live config, capture is armed from the start. With one, only the action button
    // arms it.
    private var armed = live == null
    private val locationTitle = ui.text("Mencari lokasi…", 16f, Color.WHITE, true)
    private val locationDetail = ui.text("Menunggu GPS perangkat", 11f, 0xFFCAE7ED.toInt())
    // The encoded data URLs of the completed poses, appended in order. Its size tracks index.
    private val frames = mutableListOf<String>()
    // The position in sequence of the pose being captured. It also drives the progress bar and the
    // spoken cue id.
    private var index = 0
    // Replaced after each capture at the reassignment in face, so later poses can use different
    // timing from the first.
    private var hold = PoseHold(if (enrollment) 600L else 0L, if (enrollment) 3_000L else 650L)
    private val spacing = FaceFrameSpacing()
    private val sequence = FaceCapturePlan.sequence(enrollment, compactEnrollment, smileRequired, glasses)
    // Lazy, so QR mode never builds a face detector. stop closes it only in face mode for the same
    // reason.
    private val detector by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder().setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL).build()
        )
    }
    // Restricted to QR codes so that decoding does not try other barcode formats on each frame.
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }
    // Volatile because the analyzer thread reads it while the main thread sets it in stop.
    @Volatile private var closed = false
    // Set while the location screen or the glasses dialog is open. The analyzer drops frames and
    // face ignores results while it is true.
    @Volatile private var paused = false
    // Touched only on the analyzer thread. A change in the rotated frame size is pushed to the
    // guide and coach overlays.
    private var frameWidth = 0
    private var frameHeight = 0
    private val preferences = activity.getSharedPreferences("fenrorel_camera_guidance", Context.MODE_PRIVATE)
    // Persisted under the "sound" key, so the mute toggle survives reopening the camera.
    private var soundEnabled = preferences.getBoolean("sound", true)
    private var speech: TextToSpeech? = null
    // Becomes true only after the TextToSpeech engine is initialised and accepts the Indonesian
    // locale. Until then cue is silent.
    private var speechReady = false
    private var tone: ToneGenerator? = null
    private val coach = PoseCoachView(activity)
    private val title = ui.text(if (qr) "Pindai kartu Anda" else live?.action ?: "Verifikasi wajah", 24f, Color.WHITE, true)
    private val hint = ui.text(if (qr) "Arahkan QR identitas ke dalam bingkai." else sequence.first().instruction, 16f, Color.WHITE, true)
    private val detail = ui.text(
        if (qr) "QR hanya mengisi identitas. Verifikasi tetap diperlukan."
        else "Pastikan pencahayaan cukup dan hanya satu wajah terlihat.", 12f, 0xFFB9BDCA.toInt()
    )
    // max is the number of poses and progress is set to index, so the bar fills one step per
    // captured frame.
    private val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = sequence.size
        progressTintList = ColorStateList.valueOf(ui.red)
    }
    private val preview = PreviewView(activity).apply {
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FIT_CENTER
        contentDescription = if (qr) "Pratinjau kamera QR" else "Pratinjau kamera wajah"
    }
    private val guide = FaceGuide(activity, qr)
    // Counts analyzer exceptions. It resets to 0 whenever a frame converts and rotates
    // successfully.
    private var badFrames = 0
    // The countdown second that last produced a beep, or -1 so the next countdown beeps from its
    // first second.
    private var lastTick = -1
    // In non-enrollment capture without a smile, the second shot keeps a straight face, so the
    // sequence's own instruction text is replaced.
    private fun instruction(): String =
        if (!enrollment && !smileRequired && index == 1) "Tetap lurus; kedipkan mata / gerakkan kepala sedikit"
        else sequence[index].instruction

    // QUEUE_FLUSH drops any utterance still pending, so only the newest pose instruction is
    // spoken.
    private fun cue(value: String) {
        if (soundEnabled && speechReady && !closed) speech?.speak(value, TextToSpeech.QUEUE_FLUSH, null, "pose-$index")
    }

    // The ToneGenerator is created lazily on the first beep. runCatching swallows errors from
    // creating it or playing the tone.
    private fun beep(kind: Int, length: Int) {
        if (!soundEnabled || closed) return
        runCatching {
            if (tone == null) tone = ToneGenerator(AudioManager.STREAM_MUSIC, 30)
            tone?.startTone(kind, length)
        }
    }

    // Call once. The views are built synchronously, while camera binding completes later in the
    // provider listener on the main executor.
    fun start() {
        val body = ui.cameraSurface(live != null)
        val top = ui.row()
        top.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        if (!qr) {
            val audio = ui.text(if (soundEnabled) "♪" else "♪ ×", 19f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER
                background = ui.shape(0xFF272A30.toInt(), 14)
                contentDescription = if (soundEnabled) "Matikan panduan suara" else "Aktifkan panduan suara"
                ui.click(this) {
                    soundEnabled = !soundEnabled
                    preferences.edit().putBoolean("sound", soundEnabled).apply()
                    text = if (soundEnabled) "♪" else "♪ ×"
                    contentDescription = if (soundEnabled) "Matikan panduan suara" else "Aktifkan panduan suara"
                    // Turning sound on re-announces the current pose. Turning it off silences any
                    // speech or tone already playing.
                    if (soundEnabled && !closed) cue(sequence[index].instruction)
                    else {
                        speech?.stop()
                        runCatching { tone?.stopTone() }
                    }
                }
            }
            top.addView(audio, LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)))
        }
        ui.add(body, top)
        ui.add(body, detail, bottom = 8)
        detail.text = live?.name ?: "Membuka kamera…"
        // The children stack in the order added, so the guide, orbit, coach and hint draw over the
        // camera preview.
        body.addView(FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            contentDescription = "Kamera langsung"
            addView(preview, FrameLayout.LayoutParams(-1, -1))
            addView(guide, FrameLayout.LayoutParams(-1, -1))
            addView(AmbientOrbit(activity), FrameLayout.LayoutParams(-1, -1))
            if (!qr) {
                addView(coach, FrameLayout.LayoutParams(-1, -1))
                addView(ui.text("PANDUAN GERAKAN · 1:1", 9f, 0xFFE1BE76.toInt(), true).apply {
                    gravity = Gravity.CENTER
                    letterSpacing = .06f
                    setPadding(ui.dp(12), ui.dp(7), ui.dp(12), ui.dp(7))
                    background = ui.shape(0xA00B0D10.toInt(), 20)
                }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = ui.dp(12)
                })
            }
            if (live != null) {
                addView(ui.col().apply {
                    setPadding(ui.dp(15), ui.dp(12), ui.dp(15), ui.dp(12))
                    background = ui.shape(0xD90A2638.toInt(), 18, 0x5544CFCD)
                    ui.add(this, locationTitle)
                    ui.add(this, locationDetail, bottom = 5)
                    ui.add(this, ui.text("Lokasi absen & peta  ↗", 12f, 0xFF82F0D6.toInt(), true).apply {
                        minHeight = ui.dp(44)
                        gravity = Gravity.CENTER_VERTICAL
                        ui.click(this) {
                            // Opening the location screen pauses analysis, discards partial
                            // captures and shows the action button again. The callback unpauses,
                            // but armed stays false, so the user must tap the action button to
                            // capture.
                            if (!closed && !paused) {
                                paused = true
                                armed = false
                                index = 0
                                frames.clear()
                                hold.reset()
                                progress.progress = 0
                                speech?.stop()
                                actionButton?.visibility = View.VISIBLE
                                live.destinations {
                                    if (!closed) {
                                        paused = false
                                        coach.show(sequence.first()); hold.reset()
                                    }
                                }
                            }
                        }
                    })
                }, FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply {
                    topMargin = ui.dp(48); leftMargin = ui.dp(10); rightMargin = ui.dp(10)
                })
            }
            addView(hint.apply { gravity = Gravity.CENTER; setPadding(ui.dp(14), ui.dp(10), ui.dp(14), ui.dp(10)); background = ui.shape(0xBF0B0D10.toInt(), 16) },
                FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
                    leftMargin = ui.dp(10)
                    rightMargin = ui.dp(10)
                    bottomMargin = ui.dp(12)
                })
        }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = ui.dp(14); bottomMargin = ui.dp(12) })

        if (!qr) {
            coach.show(sequence.first())
            val labels = listOf("01 · Lurus", if (!smileRequired && !enrollment) "02 · Lurus lagi" else "02 · Senyum")
            ui.row().apply {
                labels.forEach { addView(ui.text(it, 10f, 0xFFB9BDCA.toInt()).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f)) }
            }.takeUnless { enrollment }?.let { ui.add(body, it) }
            ui.add(body, progress, top = 4, bottom = 8)
            speech = TextToSpeech(activity) { status ->
                handler.post {
                    if (!closed && status == TextToSpeech.SUCCESS) {
                        // setLanguage returns a negative code when the locale is missing or
                        // unsupported. Only LANG_AVAILABLE or better enables speech.
                        speechReady = speech?.setLanguage(Locale("id", "ID")).let { it != null && it >= TextToSpeech.LANG_AVAILABLE }
                        // If the preview is already streaming, the observer has already fired, so
                        // the first cue is spoken here instead.
                        if (preview.previewStreamState.value == PreviewView.StreamState.STREAMING) cue(sequence[index].instruction)
                    }
                }
            }
        }
        if (live != null) {
            // The button starts disabled. face enables it only while live.canCapture() holds and
            // the current frame is accepted. A tap clears progress, arms capture, starts the
            // 45-second clock and hides the button.
            actionButton = ui.button(live.action) {
                if (live.canCapture()) {
                    index = 0; progress.progress = 0; frames.clear(); hold.reset(); armed = true; captureStarted = SystemClock.elapsedRealtime(); coach.show(sequence.first()); cue(sequence.first().instruction); actionButton?.visibility = View.GONE
                }
            }.apply { isEnabled = false; alpha = .45f }
            ui.add(body, actionButton!!, bottom = 10)
            ui.add(body, ui.text("Perbarui lokasi & aturan", 11f, 0xFFB4E9E8.toInt(), true).apply {
                gravity = Gravity.CENTER; minHeight = ui.dp(36); ui.click(this) { live.refresh() }
            }, bottom = 3)
        }
        ui.add(body, ui.button("Batal", false, onCancel).apply {
            setTextColor(Color.WHITE); background = ui.shape(0xFF202329.toInt(), 16, 0xFF52565E.toInt())
        }, bottom = 12)
        preview.previewStreamState.observe(activity, Observer { state ->
            if (!closed && state == PreviewView.StreamState.STREAMING) {
                handler.removeCallbacks(previewTimeout)
                // The first instruction is spoken once the camera is actually delivering frames.
                if (!qr) cue(sequence[index].instruction)
                detail.text = if (qr) "Arahkan QR kartu ke dalam bingkai."
                else live?.name ?: if (!smileRequired && !enrollment) "Kamera aktif • dua jepretan lurus" else "Kamera aktif • lurus, lalu senyum"
            }
        })
        handler.postDelayed(previewTimeout, 20_000)
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener(Runnable {
            if (closed) return@Runnable
            try {
                provider = future.get()
                val selector = if (qr) CameraSelector.DEFAULT_BACK_CAMERA else CameraSelector.DEFAULT_FRONT_CAMERA
                val cameraProvider = provider
                // This fails early when the device lacks the required front or back camera,
                // instead of failing at bind time.
                if (cameraProvider == null || !cameraProvider.hasCamera(selector)) {
                    fail("Kamera yang dibutuhkan tidak tersedia di perangkat ini."); return@Runnable
                }
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(this.preview.surfaceProvider)
                // KEEP_ONLY_LATEST means frames that arrive while one is processing are replaced
                // rather than queued.
                val analysis = ImageAnalysis.Builder()
                    .setTargetResolution(Size(960, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                this.analysis = analysis
                analysis.setAnalyzer(executor) { image ->
                    if (closed || paused || !processing.compareAndSet(false, true)) image.close()
                    else try {
                        val original = image.toBitmap()
                        // The frame is rotated by the sensor rotation so that the detector and the
                        // QR reader see an upright image. createBitmap can return the same
                        // instance, hence the identity check before recycling.
                        val matrix = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
                        val rotated = Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
                        if (rotated != original) original.recycle()
                        badFrames = 0
                        if (rotated.width != frameWidth || rotated.height != frameHeight) {
                            frameWidth = rotated.width
                            frameHeight = rotated.height
                            val width = rotated.width; val height = rotated.height
                            // The dimensions are copied into locals so the posted lambda does not
                            // read fields that the analyzer thread may change.
                            main.execute { if (!closed) { guide.frame(width, height); coach.frame(width, height) } }
                        }
                        // scan and face take ownership of the rotated bitmap: each one recycles it
                        // and clears processing itself. face does this only after ML Kit finishes,
                        // so the flag stays set across the asynchronous detection.
                        if (qr) scan(rotated) else face(rotated, image.imageInfo.timestamp)
                    } catch (e: Exception) {
                        processing.set(false)
                        badFrames += 1
                        // An equality test, so the failure is posted once, on the fifteenth error.
                        if (badFrames == 15) main.execute { if (!closed) fail("Gambar kamera belum dapat diproses. Tutup kamera lalu coba lagi.") }
                    } finally {
                        // The ImageProxy is always closed here. face works on its own bitmap, so
                        // the proxy can be released before detection completes.
                        image.close()
                    }
                }
                // Any earlier bindings on this provider are cleared so that the new preview and
                // analysis use cases can be bound.
                cameraProvider.unbindAll()
                boundCamera = cameraProvider.bindToLifecycle(activity, selector, preview, analysis)
                // Camera errors reported after binding, such as another app taking the camera,
                // close the screen with a matching message.
                boundCamera?.cameraInfo?.cameraState?.observe(activity, Observer { state ->
                    val error = state.error
                    if (!closed && error != null) fail(when (error.code) {
                        CameraState.ERROR_CAMERA_IN_USE, CameraState.ERROR_MAX_CAMERAS_IN_USE -> "Kamera sedang digunakan aplikasi lain. Tutup aplikasi tersebut lalu coba lagi."
                        CameraState.ERROR_CAMERA_DISABLED -> "Akses kamera dinonaktifkan oleh perangkat. Aktifkan akses Kamera di setelan privasi atau hubungi admin perangkat."
                        else -> "Kamera terputus atau belum dapat digunakan. Silakan coba lagi."
                    })
                })
            } catch (e: Exception) {
                fail("Kamera belum dapat dibuka. Periksa izin kamera, lalu coba lagi.")
            }
        }, main)
    }

    // Copies ARGB pixels into a luminance source and decodes with a hybrid binarizer. On success,
    // stop runs before onQr, so closed is set and later frames are ignored.
    private fun scan(bitmap: Bitmap) {
        try {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val value = reader.decodeWithState(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
            main.execute { if (!closed) { stop(); onQr(value) } }
        } catch (e: NotFoundException) {
            // No QR code in this frame; wait for the next one.
        } catch (e: Exception) {
            // Unreadable frame; wait for the next one.
        } finally {
            // Runs after every attempt, because decodeWithState keeps state between calls.
            reader.reset()
            bitmap.recycle()
            processing.set(false)
        }
    }

    private fun face(bitmap: Bitmap, timestampNanos: Long) {
        // Rotation 0 because the bitmap was already rotated upright. The success and failure
        // listeners run on the main executor, so they may touch views directly.
        detector.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener(main) { faces ->
                if (closed || paused) return@addOnSuccessListener
                val face = faces.singleOrNull()
                val box = face?.boundingBox
                // The fields are face count, yaw, pitch, smile probability, box width as a
                // fraction of the frame, an inside flag and the box width in pixels. The inside
                // flag requires a 5% margin on every side: for a 720×960 frame that means left ≥
                // 36, right ≤ 684, top ≥ 48 and bottom ≤ 912.
                val sample = FaceSample(
                    faces.size,
                    face?.headEulerAngleY ?: 0f,
                    face?.headEulerAngleX ?: 0f,
                    face?.smilingProbability ?: 0f,
                    (box?.width() ?: 0).toFloat() / bitmap.width,
                    box != null && box.left >= bitmap.width * .05 && box.right <= bitmap.width * .95 &&
                        box.top >= bitmap.height * .05 && box.bottom <= bitmap.height * .95,
                    box?.width() ?: 0,
                )
                // Checked on every result, so a stale face policy stops capture even mid-sequence.
                if (!policyFresh()) {
                    fail("Aturan wajah perlu diperbarui. Buka ulang kamera untuk membaca setelan server.")
                    return@addOnSuccessListener
                }
                // Enrollment checks the current pose's own rules, while other capture checks by
                // position in the plan and by whether a smile is required.
                val accepted = if (enrollment) PoseRules.accepts(sequence[index], sample)
                else FaceCapturePlan.accepts(index, sample, smileRequired)
                if (live != null) {
                    val ready = live.canCapture()
                    actionButton?.isEnabled = ready && accepted
                    actionButton?.alpha = if (ready && accepted) 1f else .45f
                    // When capture is unarmed or location rules are not met, only status is shown.
                    // The hold is reset so that time spent here does not count towards a capture.
                    if (!armed || !ready) {
                        hold.reset()
                        coach.tracking(accepted)
                        hint.text = when {
                            !ready -> "Menunggu lokasi dan izin yang sesuai"
                            accepted -> "Wajah terdeteksi • ketuk ${live.action.lowercase()}"
                            else -> "Posisikan satu wajah di dalam bingkai"
                        }
                        return@addOnSuccessListener
                    }
                    // More than 45 000 ms since the tap disarms capture, discards frames and
                    // brings the button back.
                    if (SystemClock.elapsedRealtime() - captureStarted > 45_000) {
                        armed = false; index = 0; progress.progress = 0; coach.show(sequence.first()); frames.clear(); hold.reset(); actionButton?.visibility = View.VISIBLE
                        hint.text = "Waktu verifikasi habis. Silakan mulai lagi."
                        return@addOnSuccessListener
                    }
                }
                coach.tracking(accepted)
                val now = SystemClock.elapsedRealtime()
                // The returned value is treated as milliseconds held: it feeds the countdown
                // below.
                val stable = hold.progress(accepted, now)
                if (!accepted) {
                    lastTick = -1
                    hint.text = when {
                        faces.size > 1 -> "Hanya satu wajah di dalam bingkai"
                        face == null -> "Posisikan wajah di depan kamera"
                        // A face that is off-centre or under 110 pixels wide is told to adjust
                        // distance rather than being given the pose instruction.
                        !sample.inside || sample.facePixels < 110 -> "Atur jarak agar wajah terlihat utuh"
                        else -> sequence[index].instruction
                    }
                } else {
                    // Early enrollment poses show a countdown; all other poses are taken as soon as they hold.
                    val rapid = !(enrollment && (compactEnrollment || index < sequence.size - 3))
                    // Countdown example: stable 0–999 ms shows 3, 1000–1999 shows 2 and anything
                    // after that shows 1, because the value is clamped at 1. Rapid poses use 0,
                    // which never beeps.
                    val seconds = if (rapid) 0 else (3 - stable / 1_000).coerceAtLeast(1L).toInt()
                    hint.text = if (rapid) {
                        if (!enrollment && !smileRequired && index == 1) instruction() else "Tahan sebentar…"
                    } else {
                        "${sequence[index].instruction} · $seconds"
                    }
                    // Beeps once each time the displayed second changes.
                    if (seconds != lastTick && seconds > 0) { lastTick = seconds; beep(ToneGenerator.TONE_PROP_BEEP, 60) }
                    // Both the pose hold and the minimum spacing between captured frames, measured
                    // in camera timestamp nanoseconds, must be satisfied.
                    if (hold.ready(true, SystemClock.elapsedRealtime()) && spacing.ready(timestampNanos)) {
                        // Encoded now, because the complete listener recycles this bitmap.
                        frames.add(encode(bitmap))
                        spacing.captured(timestampNanos)
                        index += 1
                        hold.reset()
                        lastTick = -1
                        progress.progress = index
                        beep(ToneGenerator.TONE_PROP_ACK, 90)
                        // The frames are copied before stop, because stop clears the list.
                        if (index == sequence.size) { val result = frames.toList(); stop(); onFrames(result); return@addOnSuccessListener }
                        // Non-enrollment capture and the last three poses of a full enrollment
                        // switch to a PoseHold built with 0 and 650. Other enrollment poses keep
                        // the current instance.
                        hold = if (!enrollment || (!compactEnrollment && index >= sequence.size - 3)) PoseHold(0L, 650L) else hold
                        detail.text = "$index dari ${sequence.size} foto selesai"
                        hint.text = instruction()
                        coach.show(sequence[index])
                        cue(instruction())
                        // In full enrollment with glasses, capture pauses after the seventh frame
                        // until the user confirms the glasses are off. Cancelling the dialog calls
                        // onCancel.
                        if (enrollment && !compactEnrollment && glasses && index == 7) {
                            paused = true
                            speech?.stop()
                            ui.confirm("Lepas kacamata", "Lepaskan kacamata, lalu lanjutkan empat pose berikutnya.", "Sudah dilepas", {
                                paused = false
                                hold.reset()
                                cue(sequence[index].instruction)
                            }, onCancel)
                        }
                    }
                }
            }
            .addOnFailureListener(main) { if (!closed) { hold.reset(); hint.text = "Wajah belum terbaca. Atur pencahayaan dan coba lagi." } }
            .addOnCompleteListener { bitmap.recycle(); processing.set(false) }
    }

    // Fed by the caller with location status. Updates after stop are ignored. The title colour
    // reflects whether the location is allowed.
    fun updateLocation(value: LocationFeedback) {
        if (closed) return
        locationTitle.text = value.title
        locationDetail.text = value.detail
        locationTitle.setTextColor(if (value.allowed) 0xFF82F0D6.toInt() else 0xFFFFD994.toInt())
    }

    // The longest side is capped at 1280 px. A 720×960 frame gives scale 1 and is not resized,
    // while 1920×1080 gives scale 0.667 and becomes 1280×720. The result is a JPEG at quality 85
    // in a single-line base64 data URL.
    private fun encode(bitmap: Bitmap): String {
        val scale = minOf(1f, 1_280f / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
        val output = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, output)
        if (scaled != bitmap) scaled.recycle()
        return "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP)
    }

    // stop runs first so that closed is set before onCancel and the message dialog.
    private fun fail(message: String) { stop(); onCancel(); ui.message("Kamera belum siap", message) }

    // Idempotent through closed. It removes the pending preview timeout and any queued speech
    // posts, detaches observers and the analyzer, unbinds the camera, stops the executor from
    // accepting tasks, and releases the detector, speech and tone resources.
    fun stop() {
        if (closed) return
        closed = true
        coach.stopAnimation()
        handler.removeCallbacksAndMessages(null)
        preview.previewStreamState.removeObservers(activity)
        boundCamera?.cameraInfo?.cameraState?.removeObservers(activity)
        analysis?.clearAnalyzer()
        provider?.unbindAll(); frames.clear(); executor.shutdown()
        if (!qr) runCatching { detector.close() }
        speech?.stop(); speech?.shutdown(); speech = null
        runCatching { tone?.release() }; tone = null
    }
}
