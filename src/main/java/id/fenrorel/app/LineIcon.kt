/*
 * Draws a named line icon as a custom View. A fixed table maps icon names to path data on a 24×24
 * grid. onDraw scales that grid to the view's smaller side, centres it, and strokes the parsed
 * path in the given tint. Names missing from the table fall back to the "grid" shape. The canvas
 * transform is wrapped in save/restore so it does not leak to later drawing.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import androidx.core.graphics.PathParser
import kotlin.math.min

class LineIcon(context: Context, private val name: String, private val tint: Int) : View(context) {
    /**
     * Coordinates assume a 24-unit square. "location" and "pin" map to identical path data.
     */
    private val paths = mapOf(
        "car" to "M3,10 L5,4 H19 L21,10 V19 H18 V16 H6 V19 H3 Z M3,10 H21 M6,13 H8 M16,13 H18",
        "camera" to "M3,6 H7 L9,3 H15 L17,6 H21 V20 H3 Z M12,8 A5,5 0,1 1,11.99,8",
        "location" to "M12,22 Q3,13 3,9 A9,9 0,0 1,21,9 Q21,13 12,22 Z M12,6 A3,3 0,1 1,11.99,6",
        "attachment" to "M21,11 L12,20 A6,6 0,0 1,4,12 L13,3 A4,4 0,0 1,19,9 L10,18 A2,2 0,0 1,7,15 L15,7",
        "pin" to "M12,22 Q3,13 3,9 A9,9 0,0 1,21,9 Q21,13 12,22 Z M12,6 A3,3 0,1 1,11.99,6",
        "search" to "M10,3 A7,7 0,1 1,9.99,3 M15,15 L21,21",
        "plus" to "M12,5 V19 M5,12 H19",
        "send" to "M3,3 L22,12 L3,21 L6,12 Z M6,12 H22",
        "chat" to "M6,4 H18 Q21,4 21,7 V15 Q21,18 18,18 H10 L5,21 V18 Q3,18 3,15 V7 Q3,4 6,4 M7,9 H17 M7,13 H13",
        "home" to "M3,10 L12,3 L21,10 M5,9 L5,21 L10,21 L10,15 L14,15 L14,21 L19,21 L19,9",
        "grid" to "M3,3 H9 V9 H3 Z M15,3 H21 V9 H15 Z M3,15 H9 V21 H3 Z M15,15 H21 V21 H15 Z",
        "clock" to "M12,3 A9,9 0,1 1,11.99,3 M12,7 V12 L15,14",
        "calendar" to "M5,5 H19 Q21,5 21,7 V19 Q21,21 19,21 H5 Q3,21 3,19 V7 Q3,5 5,5 M7,3 V7 M17,3 V7 M3,11 H21 M7,15 H9 M15,15 H17",
        "wallet" to "M3,7 V5 Q3,3 5,3 H18 V7 M3,7 H20 Q21,7 21,9 V19 Q21,21 19,21 H5 Q3,21 3,19 Z M21,11 H15 V17 H21 M17,14 H17.1",
        "video" to "M3,5 H14 Q16,5 16,7 V17 Q16,19 14,19 H3 Q1,19 1,17 V7 Q1,5 3,5 M16,10 L22,6 V18 L16,14",
        "card" to "M4,4 H20 Q22,4 22,6 V18 Q22,20 20,20 H4 Q2,20 2,18 V6 Q2,4 4,4 M7,8 A2,2 0,1 1,6.99,8 M4,16 Q7,12 10,16 M14,9 H19 M14,14 H19",
        "building" to "M5,21 V3 H19 V21 M2,21 H22 M9,7 H10 M14,7 H15 M9,11 H10 M14,11 H15 M10,21 V16 H14 V21",
        "user" to "M12,3 A4,4 0,1 1,11.99,3 M4,21 V19 Q4,14 12,14 Q20,14 20,19 V21",
        "bell" to "M5,17 H19 L17,14 V9 Q17,4 12,4 Q7,4 7,9 V14 Z M10,21 H14 M12,2 V4",
        "arrow" to "M9,5 L16,12 L9,19", "back" to "M15,5 L8,12 L15,19",
        "refresh" to "M20,8 A9,9 0,1 0,21,15 M20,3 V8 H15",
        "settings" to "M12,9 A3,3 0,1 1,11.99,9 M12,5 A7,7 0,1 1,11.99,5 M12,2 V5 M12,19 V22 M2,12 H5 M19,12 H22 M4.9,4.9 L7,7 M17,17 L19.1,19.1 M4.9,19.1 L7,17 M17,7 L19.1,4.9",
        "shield" to "M12,2 L21,6 V12 Q21,18 12,22 Q3,18 3,12 V6 Z M8,12 L11,15 L16,9",
        "scan" to "M3,8 V3 H8 M16,3 H21 V8 M21,16 V21 H16 M8,21 H3 V16 M8,10 V11 M16,10 V11 M8,15 Q12,18 16,15",
        "fingerprint" to "M3,10 Q3,2 12,2 Q21,2 21,10 M6,17 V11 Q6,5 12,5 Q18,5 18,11 V14 Q18,19 21,21 M9,21 Q10,17 9,12 Q9,8 12,8 Q15,8 15,12 V17 Q15,20 17,22 M12,12 V16 M3,14 V18",
        "help" to "M12,3 A9,9 0,1 1,11.99,3 M9,9 Q9,6 12,6 Q16,6 15,10 L12,13 M12,17 H12.1"
    )
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); canvas.save()
        // Size of one grid unit in pixels, taken from the smaller side so the icon never
        // overflows. For example, a 100×60 view gives 60/24 = 2.5 px per unit.
        val unit = min(width, height) / 24f
        // Translation happens before scaling, so the offsets are in pixels. For 100×60: x offset
        // (100−60)/2 = 20, y offset 0, which centres the 60 px square.
        canvas.translate((width - 24 * unit) / 2f, (height - 24 * unit) / 2f); canvas.scale(unit, unit)
        // strokeWidth is in grid units because the canvas is already scaled. At 2.5 px per unit it
        // draws about 4.25 px wide.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = tint; style = Paint.Style.STROKE; strokeWidth = 1.7f; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
        // Nothing is drawn if the parser returns null.
        PathParser.createPathFromPathData(paths[name] ?: paths.getValue("grid"))?.let { canvas.drawPath(it, paint) }
        canvas.restore()
    }
}
