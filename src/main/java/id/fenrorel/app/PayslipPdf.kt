/*
 * Draws one payslip record onto a single 595 by 842 point page and returns the finished PDF as
 * bytes. render paints every element on one canvas with one shared Paint, and label resets shader,
 * style, color, size and typeface before each text draw, so earlier state such as the header
 * gradient never carries over. fit trims long strings to a width first. The page is finished,
 * written out and closed, in that order, before the bytes are returned.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.NumberFormat
import java.util.Locale

/**
 * PayslipPdf — a CyGap-branded payslip PDF, rendered with the framework
 * PdfDocument.
 */
object PayslipPdf {
    /**
     * The IOException can come from writeTo. A null logo falls back to the bundled drawable.
     */
    @Throws(IOException::class)
    fun render(
        context: Context,
        slip: PayslipRecord,
        company: String,
        name: String,
        employee: String,
        logo: Bitmap?,
    ): ByteArray {
        val doc = PdfDocument()
        val page = doc.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create())
        val c = page.canvas
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Brand header: the gradient, the mark, the company.
        p.shader = LinearGradient(0f, 0f, 595f, 190f,
            intArrayOf(0xFF082A40.toInt(), 0xFF07858D.toInt()), null, Shader.TileMode.CLAMP)
        c.drawRect(0f, 0f, 595f, 184f, p)
        // The shader is cleared so the white tile is drawn in a solid color and not in the
        // gradient.
        p.shader = null
        val mark = logo ?: BitmapFactory.decodeResource(context.resources, R.drawable.cygap_icon)
        p.color = Color.WHITE
        c.drawRoundRect(RectF(36f, 32f, 98f, 94f), 12f, 12f, p)
        // decodeResource can return null, so the mark is drawn only when one exists.
        mark?.let {
            val box = 50f
            // The scale fits the longer side into a 50-point box and keeps the aspect ratio. A 200
            // by 100 logo gets scale 0.25 and is drawn at 50 by 25, centred on (67, 63), the
            // middle of the tile.
            val scale = minOf(box / it.width, box / it.height)
            val w = it.width * scale
            val h = it.height * scale
            c.drawBitmap(it, null, RectF(67f - w / 2, 63f - h / 2, 67f + w / 2, 63f + h / 2), p)
        }
        label(c, p, fit(p, company, 410f, 17f), 116f, 59f, 17f, Color.WHITE, true)
        label(c, p, "SLIP GAJI", 116f, 83f, 11f, 0xFFC7E8EB.toInt(), true)
        // Title band.
        label(c, p, fit(p, slip.code, 510f, 22f), 36f, 137f, 22f, Color.WHITE, true)
        label(c, p, "${slip.from} — ${slip.to}", 36f, 160f, 12f, 0xFFD8E9EF.toInt(), false)
        // Recipient.
        label(c, p, "PENERIMA", 36f, 222f, 10f, 0xFF6E8594.toInt(), true)
        label(c, p, fit(p, name, 510f, 21f), 36f, 253f, 21f, 0xFF12354B.toInt(), true)
        if (employee.isNotBlank()) {
            label(c, p, "ID: ${fit(p, employee, 460f, 12f)}", 36f, 279f, 12f, 0xFF12354B.toInt(), false)
        }
        // Net-pay hero.
        p.color = 0xFFEAF6F7.toInt()
        c.drawRoundRect(RectF(36f, 314f, 559f, 427f), 18f, 18f, p)
        label(c, p, "GAJI BERSIH", 56f, 346f, 11f, 0xFF39747F.toInt(), true)
        // Amounts are formatted as whole rupiah, with the fraction digits forced to zero.
        val rupiah = NumberFormat.getCurrencyInstance(Locale("id", "ID")).apply {
            maximumFractionDigits = 0
            minimumFractionDigits = 0
        }
        label(c, p, rupiah.format(slip.net), 56f, 390f, 31f, 0xFF075A70.toInt(), true)
        // Breakdown rows.
        val rows = listOf(
            "Penghasilan bruto" to rupiah.format(slip.gross),
            "Potongan total" to rupiah.format(slip.deductions),
            "Gaji bersih" to rupiah.format(slip.net),
            "Status" to if (slip.status == "paid") "Dibayar" else "Final",
        )
        // The rows sit on baselines 480, 527, 574 and 621, with a divider 15 points below each.
        // Any status other than "paid" shows as Final.
        rows.forEachIndexed { i, (key, value) ->
            val y = 480f + i * 47f
            label(c, p, key, 36f, y, 12f, 0xFF667E8E.toInt(), false)
            // The size is set to 14 before measuring so the width matches what label draws, which
            // right-aligns the value at x 559.
            p.textSize = 14f
            val vw = p.measureText(value)
            label(c, p, value, 559f - vw, y, 14f, 0xFF12354B.toInt(), true)
            p.color = 0xFFE2EBF0.toInt()
            p.strokeWidth = 1f
            c.drawLine(36f, y + 15f, 559f, y + 15f, p)
        }
        // Footer: source reference and a note on what a slip is.
        label(c, p, "Salinan data slip final CyGap.id • ID ${slip.id}", 36f, 741f, 10f, 0xFF667E8E.toInt(), false)
        label(c, p, "Dokumen memuat angka yang dikirim perusahaan; bukan bukti transfer bank.",
            36f, 760f, 10f, 0xFF667E8E.toInt(), false)
        label(c, p, "CyGap.id  |  Workforce Superapp", 36f, 804f, 10f, 0xFF0A7D91.toInt(), true)
        doc.finishPage(page)
        val out = ByteArrayOutputStream()
        doc.writeTo(out)
        doc.close()
        return out.toByteArray()
    }

    private fun label(
        c: Canvas, p: Paint, s: String, x: Float, y: Float,
        size: Float, color: Int, bold: Boolean,
    ) {
        // The shared Paint may still hold a shader or a line color from earlier drawing.
        p.shader = null
        p.style = Paint.Style.FILL
        p.color = color
        p.textSize = size
        p.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        c.drawText(s, x, y, p)
    }

    // Shortens text to fit maxWidth at the given size, ending with an ellipsis when cut.
    private fun fit(p: Paint, s: String, maxWidth: Float, size: Float): String {
        p.textSize = size
        if (p.measureText(s) <= maxWidth) return s
        var cut = s
        // The string loses one character at a time until it fits, then one more for the ellipsis.
        // If only "ABCDE" of "ABCDEFG" fits, the result is "ABCD…". If nothing fits, it is just
        // "…".
        while (cut.isNotEmpty() && p.measureText(cut) > maxWidth) cut = cut.dropLast(1)
        return "${cut.dropLast(1)}…"
    }
}
