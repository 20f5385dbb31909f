package id.fenrorel.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

/**
 * Area tanda tangan PIC serah-terima. Menggambar goresan jari sendiri; panjang
 * goresan dipakai untuk menilai sudah tanda tangan atau belum.
 */
@SuppressLint("ViewConstructor")
internal class FsmSignatureView(context: Context) : View(context) {

    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // The stroke is 3.2 dp, which is 6.4 px on a density-2 screen.
        strokeWidth = resources.displayMetrics.density * 3.2f
    }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFB8C4CE.toInt()
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density
    }

    /** Panjang goresan (piksel) yang tergambar sejak kanvas terakhir dibersihkan. */
    var inkLength = 0f
        /**
         * Only clear and segment change it. A new stroke adds to it and does not reset it.
         */
        private set
    private var lastX = 0f
    private var lastY = 0f

    /** Sudah cukup ada goresan untuk dianggap tanda tangan (bukan titik atau kotak kosong). */
    val signed: Boolean get() = FsmSignature.enough(inkLength, width)

    /** Dipanggil setelah goresan selesai atau kanvas dibersihkan. */
    var onChange: () -> Unit = {}

    init {
        contentDescription = "Area tanda tangan PIC. Tanda tangani dengan jari."
        setBackgroundColor(Color.WHITE)
    }

    fun clear() {
        path.reset()
        inkLength = 0f
        invalidate()
        onChange()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawing to width-1 and height-1 keeps the border line inside the view.
        canvas.drawRect(0f, 0f, width - 1f, height - 1f, border)
        canvas.drawPath(path, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Koordinat dijepit ke dalam kanvas.
        val x = e.x.coerceIn(0f, width.toFloat())
        val y = e.y.coerceIn(0f, height.toFloat())
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Cegah induk mencegat sentuhan selama menggambar.
                parent?.requestDisallowInterceptTouchEvent(true)
                // moveTo means the jump from the previous stroke's end adds no ink length.
                path.moveTo(x, y)
                lastX = x
                lastY = y
            }
            MotionEvent.ACTION_MOVE -> {
                // Sampel historis ikut digambar agar gerakan cepat tidak kehilangan titik.
                for (i in 0 until e.historySize) {
                    segment(
                        e.getHistoricalX(i).coerceIn(0f, width.toFloat()),
                        e.getHistoricalY(i).coerceIn(0f, height.toFloat()),
                    )
                }
                segment(x, y)
            }
            // onChange fires once when a stroke ends, not on every move.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                onChange()
            }
            else -> return false
        }
        // Down and move also redraw; actions not handled above already returned false.
        invalidate()
        return true
    }

    /** Sambung goresan ke (x, y) dengan kurva kuadrat; titik terakhir jadi titik kontrol. */
    private fun segment(x: Float, y: Float) {
        // The curve stops halfway to (x, y). From (0,0) to (10,0) it ends at (5,0), while
        // inkLength still counts the full 10.
        path.quadTo(lastX, lastY, (lastX + x) / 2f, (lastY + y) / 2f)
        inkLength += Math.hypot((x - lastX).toDouble(), (y - lastY).toDouble()).toFloat()
        lastX = x
        lastY = y
    }

    /** Bitmap goresan hitam di atas putih, lebar paling besar 900 px, atau null kalau belum sah. */
    fun snapshot(): Bitmap? {
        if (!signed || width <= 0 || height <= 0) return null
        // The scale only shrinks: an 1800 px wide view gives 0.5, and a 600 px view stays at 1.
        val scale = (900f / width).coerceAtMost(1f)
        // Kept at least 1 px, because createBitmap rejects zero sizes.
        val w = (width * scale).toInt().coerceAtLeast(1)
        val h = (height * scale).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        c.scale(scale, scale)
        c.drawPath(path, paint)
        return bmp
    }
}
