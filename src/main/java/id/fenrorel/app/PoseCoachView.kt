/*
 * Draws an animated wireframe head as a pose guide over a camera preview. Callers set the target
 * pose with show, the camera frame size with frame, and whether the current face is accepted with
 * tracking, and each of these triggers a redraw. onDraw builds 3D points for the skull grid, eyes,
 * brows, nose, mouth and shoulders. It rotates them by a yaw or pitch chosen from the pose and
 * scaled by the animation phase, projects them in project and strokes them through drawPolyline.
 * The animator runs only while the view is attached to a window and only when system animations
 * are enabled.
 */
package id.fenrorel.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import kotlin.math.cos
import kotlin.math.sin

/** Zero-media head/face guide drawn as vector lines; no file or model is loaded. */
class PoseCoachView(context: Context) : View(context) {
  /**
   * Shared by the oval fill, the stroked polylines and the turn arrow; each use sets its own
   * style, shader or color before drawing.
   */
  private val pen = Paint(Paint.ANTI_ALIAS_FLAG)
  /**
   * Reused by every drawPolyline call, which resets it first.
   */
  private val path = Path()
  private var animator: ValueAnimator? = null
  private var pose = Pose.FRONT
  /**
   * Animation value moving from 0 to 1 and back; it stays 0 when animators are disabled, leaving
   * the head at 15% of its turn.
   */
  private var phase = 0f
  private var goodPose = false
  /**
   * Camera frame size, used only for its aspect ratio in span; it is 3 by 4 until frame is called.
   */
  private var frameW = 3f
  private var frameH = 4f

  init {
    isClickable = false
    isFocusable = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    tag = "camera-head-overlay"
  }

  fun show(next: Pose) {
    pose = next
    contentDescription = next.instruction
    invalidate()
  }

  fun frame(w: Int, h: Int) {
    frameW = w.toFloat()
    frameH = h.toFloat()
    invalidate()
  }

  fun tracking(valid: Boolean) {
    // Redraws only when the value actually changes.
    if (goodPose != valid) {
      goodPose = valid
      invalidate()
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Without animators, phase stays 0 and no redraw loop runs.
    if (!ValueAnimator.areAnimatorsEnabled()) return
    animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 2200
      repeatCount = ValueAnimator.INFINITE
      repeatMode = ValueAnimator.REVERSE
      interpolator = AccelerateDecelerateInterpolator()
      addUpdateListener { phase = it.animatedValue as Float; invalidate() }
      start()
    }
  }

  /** Stops and releases the guide animation. */
  fun stopAnimation() {
    animator?.cancel()
    animator = null
  }

  override fun onDetachedFromWindow() { stopAnimation(); super.onDetachedFromWindow() }

  override fun onDraw(c: Canvas) {
    super.onDraw(c)
    // Head rotation in radians, swinging with the animation phase.
    val yaw = (when (pose) { Pose.LEFT -> -.64f; Pose.RIGHT -> .64f; else -> 0f } * (0.15f + phase * .85f))
    val pitch = (when (pose) { Pose.UP -> -.3f; Pose.DOWN -> .3f; else -> 0f } * (0.15f + phase * .85f))
    val cs = cos(yaw); val sn = sin(yaw); val cp = cos(pitch); val sp = sin(pitch)
    // span gives pixels per model unit, so the head oval covers about ±0.79 by -1.1 to 1 units;
    // NEAR enlarges it by up to 9%.
    val scale = span() * if (pose == Pose.NEAR) 1f + phase * .09f else 1f
    c.save()
    // The origin sits at the horizontal centre, slightly above the vertical middle; model y grows
    // downward like the canvas.
    c.translate(width * .5f, height * .47f)
    c.scale(scale, scale)
    pen.style = Paint.Style.FILL
    pen.shader = RadialGradient(-.22f, -.4f, 1.2f, intArrayOf(0x18e1be76, 0x03787982), null, Shader.TileMode.CLAMP)
    c.drawOval(RectF(-.79f, -1.1f, .79f, 1f), pen)
    pen.shader = null
    // Eleven latitude rings from -1.1 to 1.1 rad, each sampled at 31 longitudes from -1.7 to 1.7;
    // the centre ring is drawn brighter.
    for (i in -5..5) {
      val lat = i * .22f
      drawPolyline(c, cs, sn, cp, sp, (0..30).map { skull(lat, -1.7f + it * 3.4f / 30f) },
        if (i == 0) 105 else 58)
    }
    // Eleven meridians at longitudes -1.4 to 1.4, each sampled at 25 latitudes from -1.5 to 1.5.
    for (i in -5..5) {
      val lon = i * .28f
      drawPolyline(c, cs, sn, cp, sp, (0..24).map { skull(-1.5f + it * 3.0f / 24f, lon) },
        if (i == 0) 112 else 64)
    }
    // For each side, a mirrored eye ellipse with half-width 0.145 and half-height 0.057 at depth
    // 0.70, plus a three-point brow.
    for (s in listOf(-1f, 1f)) {
      drawPolyline(c, cs, sn, cp, sp, (0..20).map {
        val a = 2f * Math.PI.toFloat() * it / 20f
        floatArrayOf(s * .29f + cos(a) * .145f, -.22f + sin(a) * .057f, .70f)
      }, 135)
      drawPolyline(c, cs, sn, cp, sp, listOf(
        floatArrayOf(s * .48f, -.38f, .57f), floatArrayOf(s * .29f, -.43f, .70f),
        floatArrayOf(s * .14f, -.37f, .71f),
      ), 120)
    }
    drawPolyline(c, cs, sn, cp, sp, listOf(
      floatArrayOf(0f, -.30f, .73f), floatArrayOf(-.075f, .17f, .94f),
      floatArrayOf(.07f, .19f, .90f), floatArrayOf(.12f, .13f, .76f),
    ), 150)
    // Mouth parabola y = 0.43 + smile·(x² − 0.04) over x in ±0.23; with 0.80 the centre sits at
    // 0.398 and the ends at about 0.440, and with 0.25 they sit at 0.42 and 0.433.
    val smile = if (pose == Pose.SMILE) .80f else .25f
    drawPolyline(c, cs, sn, cp, sp, (0..18).map {
      val x = -.23f + it * .46f / 18f
      floatArrayOf(x, .43f + smile * (x * x - .04f), .72f)
    }, 140)
    // Neck and shoulder lines on each side, cut off by drawPolyline wherever they turn behind the
    // head.
    drawPolyline(c, cs, sn, cp, sp, listOf(
      floatArrayOf(-.30f, 1.00f, .10f), floatArrayOf(-.30f, 1.25f, .15f),
      floatArrayOf(-.80f, 1.40f, .08f),
    ), 75)
    drawPolyline(c, cs, sn, cp, sp, listOf(
      floatArrayOf(.30f, 1.00f, .10f), floatArrayOf(.30f, 1.25f, .15f),
      floatArrayOf(.80f, 1.40f, .08f),
    ), 75)
    // Side arrow: an arc on the turning side and an arrowhead at x = ±1.02, y = 0.23; LEFT sweeps
    // 110° to 180° and RIGHT sweeps 0° to 70°.
    if (pose == Pose.LEFT || pose == Pose.RIGHT) {
      val d = if (pose == Pose.LEFT) -1f else 1f
      pen.style = Paint.Style.STROKE; pen.strokeWidth = .018f; pen.color = 0xa0e1be76.toInt()
      c.drawArc(RectF(-1.05f, -.16f, 1.05f, .70f), if (d < 0) 110f else 0f, 70f, false, pen)
      val x = d * 1.02f
      c.drawLine(x - .12f * d, .10f, x, .23f, pen)
      c.drawLine(x - .16f * d, .28f, x, .23f, pen)
    }
    c.restore()
  }

  /**
   * Maps latitude and longitude onto an ellipsoid with half-axes 0.82, 1.12 and 0.72. Where y
   * exceeds 0.25 (lower on screen), the width narrows; for example, y = 0.8 gives a taper of about
   * 0.87.
   */
  private fun skull(lat: Float, lon: Float): FloatArray {
    val y = sin(lat) * 1.12f
    val taper = if (y > .25f) 1f - (y - .25f) * .23f else 1f
    return floatArrayOf(cos(lat) * sin(lon) * .82f * taper, y, cos(lat) * cos(lon) * .72f)
  }

  /**
   * Rotates about the vertical axis by yaw, then about the horizontal axis by pitch, then applies
   * a perspective factor (z = 0.72 gives p ≈ 1.047). The rotated depth is returned third so
   * drawPolyline can cull hidden points.
   */
  private fun project(
    cs: Float, sn: Float, cp: Float, sp: Float, x: Float, y: Float, z0: Float,
  ): FloatArray {
    val x1 = x * cs + z0 * sn
    val z1 = -x * sn + z0 * cs
    val y1 = y * cp - z1 * sp
    val z2 = y * sp + z1 * cp
    val p = 3.5f / (3.5f - .22f * z2)
    return floatArrayOf(x1 * p, y1 * p, z2)
  }

  private fun drawPolyline(
    c: Canvas, cs: Float, sn: Float, cp: Float, sp: Float, points: List<FloatArray>, alpha: Int = 70,
  ) {
    path.reset()
    var drawing = false
    for (p in points) {
      val q = project(cs, sn, cp, sp, p[0], p[1], p[2])
      // Points with depth below -0.12 lie behind the head; the path breaks there so a line never
      // jumps across the hidden side.
      if (q[2] < -.12f) { drawing = false; continue }
      if (!drawing) path.moveTo(q[0], q[1]) else path.lineTo(q[0], q[1])
      drawing = true
    }
    // Stroke width is in model units, so it scales with the head.
    pen.style = Paint.Style.STROKE; pen.strokeWidth = .008f
    // Lines fade to half alpha once tracking reports a valid pose.
    pen.color = Color.argb(if (goodPose) alpha / 2 else alpha, 235, 213, 165)
    pen.shader = null
    c.drawPath(path, pen)
  }

  /**
   * Example: a 1080×1920 view with a 3:4 frame gives fit 360, content 1080×1440 and a span of
   * min(334.8, 460.8) = 334.8 px.
   */
  private fun span(): Float {
    // Fits the frame's aspect ratio inside the view and sizes the head guide
    // to that visible content.
    val fit = minOf(width / frameW, height / frameH)
    val contentW = frameW * fit
    val contentH = frameH * fit
    return minOf(contentW * .31f, contentH * .32f)
  }
}
