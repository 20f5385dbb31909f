// Stand-in for the phone's PdfDocument, whose native half Robolectric lacks: each page keeps the text drawn on it,
// and writeTo writes a small PDF with those lines (pdf(), which the stand-in server's PDF replies use too). Tests install
// it with @Config(shadows = [StandInPdfDocument::class]).
package id.fenrorel.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class StandInPdfDocument {
    private val pages = mutableListOf<MutableList<String>>()

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val lines = mutableListOf<String>().also(pages::add)
        val canvas = object : Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { lines += text }
        }
        return PdfDocument.Page::class.java.getDeclaredConstructor(Canvas::class.java, PdfDocument.PageInfo::class.java)
            .apply { isAccessible = true }.newInstance(canvas, info)
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {}

    @Implementation
    fun writeTo(out: OutputStream) = out.write(pdf(pages))

    @Implementation
    fun close() {}
}

/** Catalog, page tree, then per page a page object and its text stream; the xref gives each object's offset. */
fun pdf(pages: List<List<String>>): ByteArray {
    val objects = mutableListOf("<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[${pages.indices.joinToString(" ") { "${3 + 2 * it} 0 R" }}]/Count ${pages.size}>>")
    pages.forEachIndexed { i, lines ->
        objects += "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Contents ${4 + 2 * i} 0 R>>"
        val text = lines.joinToString(" ", "BT 36 800 Td ", " ET") { "(" + it.replace(Regex("[()\\\\]"), "\\\\$0") + ") Tj 0 -14 Td" }
        objects += "<</Length ${text.toByteArray().size}>>\nstream\n$text\nendstream"
    }
    val pdf = StringBuilder("%PDF-1.4\n"); val offsets = mutableListOf<Int>()
    objects.forEachIndexed { i, o -> offsets += pdf.toString().toByteArray().size; pdf.append("${i + 1} 0 obj\n$o\nendobj\n") }
    val xref = pdf.toString().toByteArray().size
    pdf.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n").append(offsets.joinToString("") { "%010d 00000 n \n".format(it) })
    pdf.append("trailer\n<</Size ${objects.size + 1}/Root 1 0 R>>\nstartxref\n$xref\n%%EOF\n")
    return pdf.toString().toByteArray()
}
