package id.fenrorel.app

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.view.animation.PathInterpolator
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec
import com.google.android.material.progressindicator.IndeterminateDrawable
import com.google.android.material.snackbar.Snackbar
import java.util.WeakHashMap

// Tap, loading, transition, toast and haptic feedback. Animations are gated by [gerak]
// (= ValueAnimator.areAnimatorsEnabled()); when the user turns animator duration off they are skipped.
internal class KspFx(private val activity: MainActivity, private val ui: NativeUi) {
    private val handler = Handler(Looper.getMainLooper())
    // Single shared interpolator.
    private val ease = PathInterpolator(KspFxSpec.EASE[0], KspFxSpec.EASE[1], KspFxSpec.EASE[2], KspFxSpec.EASE[3])

    private var judul: String? = null
    private var epoch = 0 // bumped on every page transition → tap intent expires when page changes
    private val alasan = WeakHashMap<View, String>() // temporarily disabled button → dead-button toast
    // Busy indicator: attached to the view's overlay (the view itself is not replaced).
    private class Sibuk(val gambar: Drawable, val alphaLama: Float, var alasanLama: String?) { var n = 0 }
    private val sibuk = WeakHashMap<View, Sibuk>()
    // Highlight drawables currently applied by [sorot].
    private val sorotan = WeakHashMap<View, Drawable>()

    fun dp(v: Int) = ui.dp(v)

    // Animations run only when the system animator scale allows them.
    fun gerak() = KspFxSpec.gerak(ValueAnimator.areAnimatorsEnabled())

    // Page entrance: fade and slide the content in; the duration depends on whether the title changed.
    fun halaman(b: LinearLayout, judulBaru: String) {
        epoch++ // page transition → prior tap intent expires
        val pindah = judul != judulBaru
        judul = judulBaru
        // The listener goes on the parent so that content added next to `b` is styled as well.
        // Without a parent it falls back to `b` itself.
        pasang(b.parent as? ViewGroup ?: b) // hierarchy listener on the parent → every later addView is styled automatically
        if (!gerak()) return
        b.alpha = 0f
        b.translationY = dp(8).toFloat()
        b.animate().alpha(1f).translationY(0f)
            .setDuration(KspFxSpec.masuk(pindah)).setInterpolator(ease)
            .withEndAction { b.alpha = 1f; b.translationY = 0f }
            .start() // restore the final values when the animation ends
    }

    // === Buttons ===
    // Press = ripple + quick scale. Disabled buttons swallow the touch (no ripple/scale) and
    // show their reason on tap. Compound buttons and the other skipped types are left alone.
    private var tekan: Tekan? = null // last tap on a clickable view, consumed by mulai()/mulaiRingan()
    private var rekam: MutableList<View>? = null // views added while baru() records → highlighted afterwards

    // The Snackbar is dismissed when the activity stops.
    private var snack: Snackbar? = null
    private var tutup = false
    private val siklus = object : DefaultLifecycleObserver {
        override fun onStop(owner: LifecycleOwner) {
            snack?.dismiss()
        }
    }

    init {
        runCatching { activity.lifecycle.addObserver(siklus) }
    }

    // Hierarchy listener: every child added later is styled right away, recorded while baru() runs,
    // and a sync is scheduled for its parent.
    private val pantau = object : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View?, child: View?) {
            child ?: return
            hias(child) // style the direct child (touch listener + ripple, unless skipped)
            rekam?.add(child) // recording → eligible for the highlight
            KspBantuanUi.jadwal(parent) // schedule a sync where this child landed
        }
        override fun onChildViewRemoved(parent: View?, child: View?) {}
    }

    /**
     * Skipped views and their subtrees get no touch listener and no ripple.
     */
    private fun lewati(v: View): Boolean =
        v is CompoundButton || v is KspTtdView || v is Kerangka || v is AdapterView<*> ||
            v.javaClass.name.startsWith("androidx.camera.") // CameraX views are internal ViewGroups that must not be traversed

    // Style the direct children and walk down into their children.
    // Skipped types are guarded inward: their children are not walked either.
    private fun pasang(g: ViewGroup) {
        if (lewati(g)) return
        g.setOnHierarchyChangeListener(pantau)
        for (i in 0 until g.childCount) hias(g.getChildAt(i))
    }

    private fun hias(v: View) {
        if (lewati(v)) return
        v.setOnTouchListener(sentuh)
        riak(v)
        if (v is ViewGroup) pasang(v)
    }

    // Clickable views with a click listener; KspFxSpec.kolomBerefek decides for EditText and focusability.
    private fun klik(v: View): Boolean =
        v.isClickable && v.hasOnClickListeners() &&
            KspFxSpec.kolomBerefek(v is EditText, v.isFocusable)

    private fun riak(v: View) {
        if (!klik(v)) return
        // Light ripple on white text (dark surface), dark ripple otherwise.
        val warna = ColorStateList.valueOf(
            if ((v as? TextView)?.currentTextColor == Color.WHITE) KspFxSpec.RIAK_TERANG else KspFxSpec.RIAK_GELAP
        )
        val f = v.foreground
        // If the foreground is already a ripple, only its tint changes, so repeated styling never
        // nests ripples.
        if (f is RippleDrawable) f.setColor(warna) // re-entry: update the tint (no double wrap)
        else if (f == null) v.foreground = RippleDrawable(warna, null, ui.shape(Color.WHITE, 16))
        // another foreground drawable is already there → don't overwrite it.
    }

    private fun skala(v: View, s: Float) {
        // With animations off, a view left scaled by an earlier press is snapped back to 1.
        if (!gerak()) { if (v.scaleX != 1f) { v.scaleX = 1f; v.scaleY = 1f }; return } // never leave it stuck mid-scale
        v.animate().scaleX(s).scaleY(s).setDuration(120).setInterpolator(ease).start()
    }

    private class Tekan(val v: View, val at: Long, val epoch: Int) {
        var selesaiAt: Long? = null
        var dipakai: Boolean = false // action already fired → no double action
    }

    private fun dalam(v: View, e: MotionEvent) = e.x >= 0 && e.y >= 0 && e.x <= v.width && e.y <= v.height

    private val sentuh = View.OnTouchListener { v, e ->
        val mati = alasan.containsKey(v) // alasan = "not usable": disabled OR busy — touch swallowed either way (no ripple/scale)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> if (!mati && klik(v)) { riak(v); skala(v, KspFxSpec.skala(v is ViewGroup)) }
            MotionEvent.ACTION_UP -> if (mati) { if (dalam(v, e)) tolak(v) } // released inside only (dragged out = not a tap, no toast)
                else if (klik(v)) {
                    skala(v, 1f)
                    // The recorded tap carries the current epoch, so a page change before mulai()
                    // runs makes it invalid.
                    if (dalam(v, e)) tekan = Tekan(v, SystemClock.elapsedRealtime(), epoch) // "inside" = the finger is still on the view
                }
            MotionEvent.ACTION_CANCEL -> if (!mati) skala(v, 1f) // release on cancel too (no "stuck pressed")
        }
        mati // disabled/busy → swallow touch; the tap is handled at UP
    }

    // Mark a view as not usable; tapping it shows the reason.
    fun nonaktif(v: View, teks: String = KspFxSpec.ALASAN_BAWAAN) {
        val s = sibuk[v]
        // While busy, alasan holds the busy reason, so only the reason to restore afterwards
        // changes. Alpha and state description are left to lepas.
        if (s != null) { s.alasanLama = teks; return } // busy → only the reason to restore is replaced
        v.alpha = KspFxSpec.NONAKTIF_ALPHA
        if (alasan[v] == teks) return // semantics change only on real state transitions (not every rebind)
        alasan[v] = teks
        ViewCompat.setStateDescription(v, "Belum bisa dipakai. $teks") // TalkBack voices the reason like the Snackbar
    }
    fun aktif(v: View) {
        val s = sibuk[v]
        if (s != null) { s.alasanLama = null; return } // still busy → only the reason to restore is cleared
        alasan.remove(v)
        v.alpha = 1f
        ViewCompat.setStateDescription(v, null)
    }
    fun mati(v: View) = alasan.containsKey(v)

    // Show the reason a button is not usable.
    fun tolak(v: View): Boolean {
        val teks = alasan[v] ?: return false
        toast(teks, KspFxSpec.Jenis.INFO)
        return true
    }

    // A tap counts if the epoch is unchanged, the view is still attached and KspFxSpec.tekanSah accepts the timing.
    private fun sah(t: Tekan, kini: Long) = KspFxSpec.tekanSah(
        kini, t.at, t.selesaiAt, t.epoch, epoch, t.v.isAttachedToWindow)

    fun otomatis() {
        tekan = null
    }

    class Muat(val aksi: Boolean, val epoch: Int, val selesai: () -> Unit)

    // Called at the start of a heavy handler. `host` receives the skeleton (may be null → no skeleton).
    // `selesai()` releases the busy state or removes the skeleton.
    fun mulai(host: LinearLayout?): Muat {
        val kini = SystemClock.elapsedRealtime()
        /**
         * Only a tap that KspFxSpec.tekanSah accepts is used. Otherwise the work shows a skeleton,
         * if there is a host.
         */
        val t = tekan?.takeIf { sah(it, kini) } // valid tap intent → this cycle consumes it
        val e = epoch
        if (t != null) {
            t.dipakai = true
            val lepas = sibuk(t.v) // tap feedback: press → spinner → release
            // The release time is stored on the tap and passed to tekanSah later.
            return Muat(true, e) { t.selesaiAt = SystemClock.elapsedRealtime(); lepas() }
        }
        /**
         * A detached host that has no parent gets no skeleton.
         */
        val hapus = if (host == null || (!host.isAttachedToWindow && host.parent == null)) null else kerangka(host)
        return Muat(false, e) { hapus?.invoke() }
    }

    // Light variant: only the busy feedback for a fresh tap (KspFxSpec.tekanSegar), no skeleton.
    fun mulaiRingan(): () -> Unit {
        val kini = SystemClock.elapsedRealtime()
        // Unlike mulai(), the `dipakai` flag is passed on, so a tap already consumed by one cycle
        // can be rejected here.
        val t = tekan?.takeIf { KspFxSpec.tekanSegar(kini, it.at, it.dipakai, it.epoch, epoch, it.v.isAttachedToWindow) }
        if (t != null) { t.dipakai = true; return sibuk(t.v) }
        return {}
    }

    // Recording: views added while isi() runs get highlighted. A nested call does not reset an
    // in-flight recording; the recording is always ended via try/finally.
    fun <T> baru(m: Muat, isi: () -> T): T {
        // Recording happens only for a tap-driven Muat whose page is still current, and never
        // inside another recording. Every other case runs isi unrecorded.
        if (!m.aksi || m.epoch != epoch || rekam != null) return isi()
        val r = ArrayList<View>().also { rekam = it }
        try { return isi() } finally {
            rekam = null
            if (m.epoch == epoch) { // page changed → no highlight on stale content
                // only top-level added views are highlighted, so a child and its parent don't both pulse.
                r.toSet().let { set -> r.filter { (it.parent as? View) !in set && it.parent != null && layakSorot(it) }.take(8) }
                    .forEach(::sorot)
            }
        }
    }

    // Eligible for the highlight: not skeletons, inputs, clickable text or empty groups.
    private fun layakSorot(v: View) =
        v !is Kerangka && v !is EditText && (v !is TextView || !v.isClickable) && !(v is ViewGroup && v.childCount == 0)

    // Highlight: a soft background pulse layered above the existing background; padding preserved, cleaned up afterwards.
    fun sorot(v: View) {
        if (sorotan.containsKey(v)) return // already highlighted → no double pulse
        val lama = v.background; val pad = intArrayOf(v.paddingLeft, v.paddingTop, v.paddingRight, v.paddingBottom)
        val hl = GradientDrawable().apply { setColor(KspFxSpec.RED_SOFT); cornerRadius = dp(16).toFloat() }
        sorotan[v] = hl
        // Assigning a background can replace the view's padding with the drawable's own padding,
        // so the saved padding is reapplied after the swap.
        v.background = if (lama == null) hl else LayerDrawable(arrayOf(lama, hl)) // overlay above the existing background
        v.setPadding(pad[0], pad[1], pad[2], pad[3])
        // The identity check lets only the cleanup for this exact drawable restore the old
        // background. A second call, from both the animator end and a delayed post, does nothing.
        val pulih = { if (sorotan[v] === hl) { sorotan.remove(v); v.background = lama; v.setPadding(pad[0], pad[1], pad[2], pad[3]) } } // idempotent cleanup
        if (gerak()) ValueAnimator.ofInt(255, 0).apply { duration = KspFxSpec.SOROT_MS; interpolator = ease
            addUpdateListener { hl.alpha = it.animatedValue as Int }
            addListener(object : AnimatorListenerAdapter() { override fun onAnimationEnd(a: Animator) { pulih() } })
        }.start() else handler.postDelayed(pulih, KspFxSpec.SOROT_MS) // without animation the highlight stays for 1.2s
    }

    // Busy feedback: spinner overlay, dimmed and not usable until every returned release has been
    // called (counted per view). Release is posted to the main thread, so it may be called from any thread.
    fun sibuk(v: View): () -> Unit {
        val s = sibuk.getOrPut(v) {
            // The current alpha and reason are captured before they are overwritten below, so
            // lepas can restore the state from before the view became busy.
            Sibuk(spinner(v), v.alpha, alasan[v]).also {
                sibuk[v] = it
                alasan[v] = KspFxSpec.ALASAN_SIBUK // taps while busy show this reason
                v.alpha = KspFxSpec.SIBUK_ALPHA
                ViewCompat.setStateDescription(v, KspFxSpec.ALASAN_SIBUK) // TalkBack: announce the busy state
                try { v.overlay.add(it.gambar); it.gambar.setVisible(true, true); (it.gambar as? Busur)?.start() } catch (_: Throwable) {}
            }
        }
        s.n += 1
        var sudah = false
        // Each returned releaser decrements the counter only once, however often it is called.
        // Example: two sibuk(v) calls give n = 2; the first release leaves n = 1 and the spinner
        // stays; the second brings it to 0 and lepas runs. The posted check `sibuk[v] === s` stops
        // a late release from tearing down a newer busy state on the same view.
        return { if (!sudah) { sudah = true; handler.post { s.n -= 1; if (s.n <= 0 && sibuk[v] === s) lepas(v, s) } } } // each releaser counts only once
    }

    // Restores what the view had before it became busy.
    private fun lepas(v: View, s: Sibuk) {
        sibuk.remove(v)
        try { (s.gambar as? Busur)?.stop(); s.gambar.setVisible(false, false); v.overlay.remove(s.gambar) } catch (_: Throwable) {}
        s.alasanLama?.let { alasan[v] = it; v.alpha = KspFxSpec.NONAKTIF_ALPHA; ViewCompat.setStateDescription(v, "Belum bisa dipakai. $it") } // still disabled → restore
            ?: run { alasan.remove(v); v.alpha = if (s.alphaLama <= KspFxSpec.NONAKTIF_ALPHA) 1f else s.alphaLama; ViewCompat.setStateDescription(v, null) } // normal → previous alpha, no description
    }

    // Spinner in the text color, positioned by KspFxSpec.spinnerKiri relative to the text and vertically centered.
    private fun spinner(v: View): Drawable {
        val warna = (v as? TextView)?.currentTextColor ?: ui.red
        val ukuran = dp(KspFxSpec.SPINNER_DP)
        val d: Drawable = runCatching<Drawable> {
            val spec = CircularProgressIndicatorSpec(activity, null)
            spec.indicatorSize = ukuran
            spec.indicatorInset = 0
            spec.trackThickness = dp(KspFxSpec.SPINNER_GARIS_DP)
            spec.indicatorColors = intArrayOf(warna)
            spec.trackColor = 0
            IndeterminateDrawable.createCircularDrawable(activity, spec)
        }.takeIf { gerak() }?.getOrNull() ?: Busur(warna, dp(KspFxSpec.SPINNER_GARIS_DP).toFloat(), gerak()) // Material spinner; plain arc when animations are off or it can't be built
        val tengah = v is TextView && (v.gravity and android.view.Gravity.HORIZONTAL_GRAVITY_MASK) == android.view.Gravity.CENTER_HORIZONTAL
        // This is the widest laid-out line. It is 0 before layout or for views that are not text.
        val lebarTeks = (v as? TextView)?.layout?.let { l -> (0 until l.lineCount).maxOfOrNull { l.getLineWidth(it) } }?.toInt() ?: 0
        val kiri = KspFxSpec.spinnerKiri(v.width, lebarTeks, ukuran, dp(if (v is TextView) 8 else 40), tengah)
        // Centered vertically, but clamped to 0 so views shorter than the spinner still draw it
        // from the top.
        val atas = ((v.height - ukuran) / 2).coerceAtLeast(0)
        d.setBounds(kiri, atas, kiri + ukuran, atas + ukuran)
        return d
    }

    // Skeleton placeholder added to `host`; the returned function removes it.
    fun kerangka(host: LinearLayout): () -> Unit {
        val k = Kerangka(activity, activity.resources.displayMetrics.density, gerak())
        runCatching { ui.add(host, k, dp(KspFxSpec.kerangkaTinggiDp()), 16) }
        return { (k.parent as? ViewGroup)?.removeView(k) }
    }

    // Snackbar with haptic feedback; dismissed when the content root stops being visible.
    fun toast(teks: String, jenis: KspFxSpec.Jenis = KspFxSpec.Jenis.INFO) {
        if (tutup || teks.isBlank() || activity.isFinishing || activity.isDestroyed) return
        getar(jenis)
        val akar = activity.findViewById<View>(R.id.appContent) ?: return
        if (akar.visibility != View.VISIBLE) return
        runCatching {
            // Only one Snackbar is shown at a time. The previous one is dismissed first.
            snack?.dismiss()
            val s = Snackbar.make(akar, KspFxSpec.tampil(jenis, teks), KspFxSpec.lama(jenis))
            s.setBackgroundTint(KspFxSpec.latar(jenis)).setTextColor(Color.WHITE).setActionTextColor(Color.WHITE)
                .setAction("Tutup") {}
            s.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.apply {
                textSize = 13f
                maxLines = 6
            }
            activity.findViewById<View>(R.id.bottomNav)
                ?.takeIf { it.visibility == View.VISIBLE && it.height > 0 }
                ?.let { s.setAnchorView(it) } // keep above the bottom navigation
            if (!gerak()) s.setAnimationMode(Snackbar.ANIMATION_MODE_FADE)
            // Returning true lets drawing proceed. The listener only hides the bar when the
            // content root is no longer visible.
            val jaga = ViewTreeObserver.OnPreDrawListener {
                if (akar.visibility != View.VISIBLE && s.view.visibility == View.VISIBLE) {
                    s.view.visibility = View.GONE
                    s.dismiss()
                }
                true
            }
            s.addCallback(object : Snackbar.Callback() {
                override fun onDismissed(bar: Snackbar?, event: Int) {
                    // Calling a ViewTreeObserver that is no longer alive throws, hence the isAlive
                    // check.
                    runCatching { akar.viewTreeObserver.takeIf { it.isAlive }?.removeOnPreDrawListener(jaga) }
                    // A newer Snackbar may already be stored in `snack`. It is left alone.
                    if (snack === s) snack = null
                }
            })
            akar.viewTreeObserver.addOnPreDrawListener(jaga)
            snack = s
            s.show()
        }
    }

    // Haptic feedback on the tapped view (or the window), rate-limited by KspFxSpec.getarBoleh.
    fun getar(jenis: KspFxSpec.Jenis) {
        // A null code means no haptic is played for this type on this SDK level.
        val kode = KspFxSpec.getar(jenis, Build.VERSION.SDK_INT) ?: return
        val t = tekan
        if (!KspFxSpec.getarBoleh(SystemClock.elapsedRealtime(), t?.at)) return
        runCatching {
            (t?.v?.takeIf { it.isAttachedToWindow } ?: activity.window?.decorView)?.performHapticFeedback(kode)
        }
    }

    fun tutup() {
        // After this, toast() shows nothing.
        tutup = true
        snack?.dismiss()
        snack = null
        tekan = null
        // Pending posts are dropped, not run. This covers highlight cleanups and busy releases
        // that were already posted.
        handler.removeCallbacksAndMessages(null)
        runCatching { activity.lifecycle.removeObserver(siklus) }
    }

    // Plain rotating arc, used when the Material spinner is not available.
    private class Busur(warna: Int, garis: Float, private val gerak: Boolean) : Drawable() {
        private var sudut = 0f
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = garis
            strokeCap = Paint.Cap.ROUND
            color = warna
        }
        private val kotak = RectF()
        private val putar = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = KspFxSpec.SPINNER_PUTAR_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { sudut = it.animatedValue as Float; invalidateSelf() }
        }

        /**
         * Without animations the arc stays still at its starting angle.
         */
        fun start() { if (gerak) putar.start() }

        /**
         * The animator repeats forever, so it runs until cancelled here.
         */
        fun stop() { putar.cancel() }

        override fun draw(canvas: Canvas) {
            val b = bounds
            val i = p.strokeWidth / 2
            kotak.set(b.left + i, b.top + i, b.right - i, b.bottom - i)
            // The stroke is drawn centred on the path, so the rect is inset by half the stroke to
            // keep it inside the bounds. Example: a stroke of 4 px is inset 2 px on each side. The
            // 270° arc starts at the top (-90°) and rotates with `sudut`.
            canvas.drawArc(kotak, sudut - 90f, 270f, false, p)
        }

        override fun setAlpha(alpha: Int) { p.alpha = alpha }

        override fun setColorFilter(colorFilter: ColorFilter?) { p.colorFilter = colorFilter }

        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }

    // Skeleton: three rounded bars with a moving shimmer when animations are on.
    private class Kerangka(c: Context, private val d: Float, private val gerak: Boolean) : View(c) {
        private var geser = 0f
        private var shader: LinearGradient? = null
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = KspFxSpec.BG2 }
        private val m = Matrix()
        private val kotak = RectF()
        private val kilau = ValueAnimator.ofFloat(-1f, 2f).apply {
            duration = KspFxSpec.KERANGKA_MS
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { geser = it.animatedValue as Float; invalidate() }
        }

        init {
            // The skeleton is decorative, so TalkBack skips it.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        override fun onMeasure(w: Int, h: Int) {
            // The height comes from kerangkaTinggiDp times the density and ignores the parent's
            // height constraint. The width follows the parent.
            setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, w), (KspFxSpec.kerangkaTinggiDp() * d).toInt())
        }

        override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
            // The shimmer shader is built only when animating. Otherwise the bars are plain BG2.
            // The gradient spans the view's width, so it is rebuilt on each size change.
            if (gerak && w > 0) {
                shader = LinearGradient(
                    0f, 0f, w.toFloat(), 0f,
                    intArrayOf(KspFxSpec.BG2, KspFxSpec.LINE, KspFxSpec.BG2), floatArrayOf(0f, 0.5f, 1f),
                    Shader.TileMode.CLAMP
                )
                p.shader = shader
            }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            if (gerak) kilau.start()
        }

        /**
         * The infinite shimmer is cancelled on detach so it stops invalidating a view that is off
         * screen.
         */
        override fun onDetachedFromWindow() {
            kilau.cancel()
            super.onDetachedFromWindow()
        }

        override fun onDraw(canvas: Canvas) {
            // `geser` runs from -1 to 2, shifting the gradient from one width left of the view to
            // two widths right. Example: at width 300 px, that is -300 to 600 px. CLAMP keeps the
            // area outside the gradient at BG2, so the highlight sweeps across and then fully
            // leaves.
            shader?.let { m.setTranslate(geser * width, 0f); it.setLocalMatrix(m) }
            val t = KspFxSpec.KERANGKA_BARIS_DP * d
            val j = KspFxSpec.KERANGKA_JARAK_DP * d
            val r = KspFxSpec.KERANGKA_RADIUS_DP * d
            for (i in 0 until KspFxSpec.KERANGKA_BARIS) {
                // Each bar is 14dp tall with a 10dp gap, so bar i starts at i × 24dp. The three
                // bars span 62dp.
                val y = i * (t + j)
                kotak.set(0f, y, width * KspFxSpec.KERANGKA_LEBAR[i % KspFxSpec.KERANGKA_LEBAR.size], y + t)
                canvas.drawRoundRect(kotak, r, r, p)
            }
        }
    }
}
