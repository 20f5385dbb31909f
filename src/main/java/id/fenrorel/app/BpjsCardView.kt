/*
 * Draws a BpjsCard with ID-1 proportions, flipping between a front with the card fields and a back
 * with the disclaimer on each tap. Every step draws in a fixed 856×540 space scaled to the
 * measured size. All shapes and text share one Paint, so each step sets the paint state it needs.
 * Empty cards, kesehatan cards and the other type each get their own background.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import java.time.format.DateTimeFormatter

class BpjsCardView(context: Context, private val card: BpjsCard, private val disclaimer: String) : View(context) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private var back = false
    init {
        isClickable = true
        isFocusable = true
        // Toggling back and then calling describe before invalidate keeps the spoken description
        // on the same side as the redraw.
        setOnClickListener { back = !back; describe(); invalidate() }
        describe()
    }
    private fun describe() {
        contentDescription = if (back) "${card.title}. $disclaimer. Ketuk untuk sisi depan."
        else "${card.title}. ${card.numberLabel}: ${card.displayedNumber}. ${card.name}. Tanggal lahir ${card.birthDate ?: "belum tersedia"}. NIK ${card.maskedNik}. ${card.company}. Bukan kartu resmi. Ketuk untuk informasi kartu."
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width is the offered size capped at 460 dp, and height keeps the 85.6:54 ratio. For
        // example, 1080 px offered at density 3 is under the 1380 cap, so w = 1080 and h = 681.
        val w = minOf(MeasureSpec.getSize(widthMeasureSpec), (460 * resources.displayMetrics.density).toInt())
        setMeasuredDimension(w, (w * 54f / 85.6f).toInt())
    }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Scaling to 856×540 lets every later coordinate ignore the real size; this save is undone
        // by the restore at the end of onDraw, which also drops the clip.
        canvas.save(); canvas.scale(width / 856f, height / 540f)
        val r = RectF(0f, 0f, 856f, 540f)
        // The rounded clip keeps the background and the ovals, which extend past the edges, inside
        // the card corners.
        canvas.clipPath(Path().apply { addRoundRect(r, 36f, 36f, Path.Direction.CW) })
        val empty = card.number == null
        val health = card.type == "kesehatan"
        // The gradient applies only to filled non-kesehatan cards; the shader is cleared right
        // after the fill so later colour-only draws are not overridden.
        p.shader = if (empty || health) null else LinearGradient(0f, 0f, 856f, 540f, c("#0B4F9E"), c("#00793A"), Shader.TileMode.CLAMP)
        p.color = if (empty) c("#E7ECF0") else Color.WHITE
        canvas.drawRect(r, p); p.shader = null
        if (!empty && health) {
            p.shader = LinearGradient(0f, 0f, 856f, 160f, c("#00A651"), c("#007A3D"), Shader.TileMode.CLAMP)
            canvas.drawPath(Path().apply { moveTo(0f, 0f); lineTo(856f, 0f); lineTo(856f, 155f); cubicTo(610f, 100f, 360f, 215f, 0f, 155f); close() }, p)
            p.shader = null; p.color = c("#E4002B"); p.style = Paint.Style.STROKE; p.strokeWidth = 4f
            canvas.drawPath(Path().apply { moveTo(0f, 155f); cubicTo(360f, 215f, 610f, 100f, 856f, 155f) }, p)
            // Alpha is set after the colour because setColor also replaces alpha; it returns to
            // 255 afterwards so later drawing is opaque.
            p.style = Paint.Style.FILL; p.color = c("#00A651"); p.alpha = 36
            canvas.drawPath(Path().apply { moveTo(0f, 485f); cubicTo(300f, 405f, 510f, 555f, 856f, 475f); lineTo(856f, 540f); lineTo(0f, 540f); close() }, p)
            p.alpha = 255
        } else if (!empty) {
            // Ketenagakerjaan card: translucent green ovals over the blue-green gradient.
            p.color = c("#5DAE3A"); p.alpha = 158
            canvas.drawOval(RectF(680f, -150f, 1250f, 750f), p)
            p.color = c("#9AD14B"); p.alpha = 97
            canvas.drawOval(RectF(770f, -150f, 1240f, 750f), p)
            p.alpha = 255
        }
        // Dark ink is used on the light backgrounds and white on the gradient. Front title lines
        // on filled cards pass white through the colour argument instead.
        val ink = if (empty || health) c("#0E1B2A") else Color.WHITE
        if (back) {
            p.color = c("#102E40"); canvas.drawRect(0f, 28f, 856f, 95f, p)
            label(ink, canvas, card.title, 38f, 153f, 32f, 780f, true)
            val tp = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; textSize = 27f }
            val body = "$disclaimer\n\nUntuk berobat atau klaim, gunakan kartu/aplikasi resmi ${if (health) "Mobile JKN" else "JMO"}."
            // Wraps the body to 778 units and caps it at eight lines, with an ellipsis at the end
            // if longer.
            val l = StaticLayout.Builder.obtain(body, 0, body.length, tp, 778).setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(5f, 1f).setMaxLines(8).setEllipsize(TextUtils.TruncateAt.END).build()
            // StaticLayout draws from its own origin, so the canvas is shifted to the text
            // position and then restored.
            canvas.save(); canvas.translate(38f, 185f); l.draw(canvas); canvas.restore()
            label(ink, canvas, "BUKAN KARTU RESMI", 38f, 508f, 22f, 770f, true)
        } else {
            label(ink, canvas, card.title, 38f, 63f, 34f, 650f, true, if (empty) ink else Color.WHITE)
            label(ink, canvas, "Kartu peserta · tampilan digital", 38f, 104f, 24f, 645f, false, if (empty) ink else Color.WHITE)
            p.color = c("#DCC082"); canvas.drawRoundRect(RectF(746f, 42f, 816f, 96f), 12f, 12f, p)
            p.color = c("#9B793C"); p.strokeWidth = 2f; canvas.drawLine(746f, 68f, 816f, 68f, p); canvas.drawLine(780f, 42f, 780f, 96f, p)
            label(ink, canvas, card.numberLabel.uppercase(java.util.Locale("id", "ID")), 38f, 229f, 23f, 778f, false)
            label(ink, canvas, card.displayedNumber, 38f, 292f, 44f, 778f, true, ink, mono = true)
            label(ink, canvas, "NAMA", 38f, 364f, 20f, 340f, false)
            label(ink, canvas, "TANGGAL LAHIR", 398f, 364f, 20f, 180f, false)
            label(ink, canvas, "NIK", 601f, 364f, 20f, 220f, false)
            label(ink, canvas, card.name.uppercase(java.util.Locale("id", "ID")), 38f, 402f, 26f, 340f, true)
            label(ink, canvas, card.birthDate?.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) ?: "Belum diisi", 398f, 402f, 24f, 180f, true)
            label(ink, canvas, card.maskedNik, 601f, 402f, 21f, 220f, true)
            label(ink, canvas, card.company, 38f, 505f, 23f, 490f, true)
            label(ink, canvas, "BUKAN KARTU RESMI", 551f, 505f, 21f, 273f, true)
        }
        canvas.restore()
    }
    private fun c(v: String) = Color.parseColor(v)
    private fun label(ink: Int, canvas: Canvas, value: String, x: Float, y: Float, size: Float, maxWidth: Float, bold: Boolean, c: Int = ink, mono: Boolean = false) {
        p.shader = null; p.color = c; p.textSize = size; p.typeface = Typeface.create(if (mono) "monospace" else "sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        var shown = value
        // Characters are dropped until the text fits maxWidth. If anything was cut, one more is
        // removed for the ellipsis, so ABCDEFG that fits only as ABCDE is drawn ABCD…. Text cut
        // down to nothing becomes just the ellipsis.
        while (shown.isNotEmpty() && p.measureText(shown) > maxWidth) shown = shown.dropLast(1)
        if (shown != value) shown = shown.dropLast(1) + "…"
        canvas.drawText(shown, x, y, p)
    }
}
