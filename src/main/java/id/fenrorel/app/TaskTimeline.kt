/*
 * Builds a horizontally scrolling day board: an hour header from 06:00 to 21:00, then one row per
 * person with a lane that places each of their timed tasks by start and length. Tapping a block
 * opens the task. A long press drags it with the WorkTask as local state, and a lane's drop
 * listener turns the drop position into new times. Dragging a block's handle changes only its end
 * time. All positions come from one scale, col pixels per hour, so a minute is col/60 pixels, and
 * every change goes out through the move callback with employee, start and end.
 */
package id.fenrorel.app

import android.content.ClipData
import android.graphics.Color
import android.text.TextUtils
import android.view.DragEvent
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import java.time.LocalTime
import kotlin.math.max

class TaskTimeline(
    activity: MainActivity,
    ui: NativeUi,
    rows: List<WorkTask>,
    people: List<Pair<Long, String>>,
    canReassign: Boolean,
    open: (WorkTask) -> Unit,
    move: (WorkTask, Long?, String, String) -> Unit
) :
    HorizontalScrollView(activity) {
    init {
        isHorizontalScrollBarEnabled = true
        // The lane is 16 columns wide (06:00 to 22:00), matching the 16 header labels.
        val col = ui.dp(64)
        val gutter = ui.dp(120)
        val body = ui.col().also { addView(it) }
        ui.row().also { head ->
            head.addView(ui.text("Karyawan", 12f, ui.muted, true), LinearLayout.LayoutParams(gutter, ui.dp(40)))
            for (hour in 6..21) head.addView(ui.text("%02d:00".format(hour), 11f, ui.muted).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(col, ui.dp(40)))
            ui.add(body, head)
        }
        for ((employee, name) in people) {
            val tasks = rows.filter { it.employee == employee }
            ui.row().also { line ->
                line.gravity = Gravity.TOP
                line.addView(ui.text(name, 12f, ui.black, true).apply { setPadding(ui.dp(8), ui.dp(18), ui.dp(8), ui.dp(8)) }, LinearLayout.LayoutParams(gutter, LinearLayout.LayoutParams.WRAP_CONTENT))
                val rowHeight = ui.dp(60)
                // Each task gets its own horizontal slot of rowHeight, stacked by its index, so
                // blocks never overlap even when times clash. A person with no tasks still gets
                // one slot of height.
                val lanes = max(1, tasks.size)
                val lane = FrameLayout(activity).apply {
                    background = ui.shape(Color.WHITE, 8)
                    minimumHeight = rowHeight * lanes
                }
                // 17 dividers mark 16 columns; the last sits at 16 × col, the lane's right edge.
                repeat(17) { offset ->
                    val divider = View(activity).apply { setBackgroundColor(0xffe7eff5.toInt()) }
                    lane.addView(divider, FrameLayout.LayoutParams(ui.dp(1), FrameLayout.LayoutParams.MATCH_PARENT).apply { leftMargin = offset * col })
                }
                tasks.forEachIndexed { index, work ->
                    val start = work.start?.let(LocalTime::parse)
                    val end = work.end?.let(LocalTime::parse)
                    // A skipped task still uses its index, so its slot stays empty. Only tasks
                    // with parseable times, an end after the start and times within 06:00–22:00
                    // are drawn.
                    if (start == null || end == null || end <= start || start.hour < 6 || end > LocalTime.of(22, 0)) return@forEachIndexed
                    // Minutes counted from 06:00, where the board begins
                    val left = (start.toSecondOfDay() / 60) - 360
                    // For example, 09:30–11:00 gives left 210 and width 90 minutes. With col at
                    // 128 px that is a left margin of 448 px and a width of 192 px minus dp(3).
                    val width = ((end.toSecondOfDay() - start.toSecondOfDay()) / 60)
                    val block = ui.text("${work.start}–${work.end}\n${work.title}", 11f, ui.red, true).apply {
                        setPadding(ui.dp(6), ui.dp(6), ui.dp(6), ui.dp(6))
                        maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                        background = ui.shape(0xffe3f3fd.toInt(), 10)
                        contentDescription = "${work.title}, ${work.start} sampai ${work.end}. Ketuk untuk rincian, tahan untuk memindahkan."
                    }
                    // Very short tasks are widened to at least dp(36) so they stay tappable.
                    lane.addView(block, FrameLayout.LayoutParams(max(ui.dp(36), width * col / 60 - ui.dp(3)), rowHeight - ui.dp(8)).apply {
                        leftMargin = left * col / 60
                        topMargin = index * rowHeight + ui.dp(4)
                    })
                    ui.click(block) { open(work) }
                    block.setOnLongClickListener { view ->
                        view.startDragAndDrop(ClipData.newPlainText("Tugas", work.id.toString()), View.DragShadowBuilder(view), work, 0)
                    }
                    val handle = ui.text("⋮", 18f, ui.red, true).apply {
                        gravity = Gravity.CENTER
                        background = ui.shape(0xffceeafb.toInt(), 8)
                        contentDescription = "Ubah durasi ${work.title}. Geser atau ketuk untuk mengubah jam."
                    }
                    lane.addView(handle, FrameLayout.LayoutParams(ui.dp(24), rowHeight - ui.dp(12)).apply {
                        // The handle sits 26 dp in from the block's right end, but never left of
                        // the block's start.
                        leftMargin = max(left * col / 60, (left + width) * col / 60 - ui.dp(26))
                        topMargin = index * rowHeight + ui.dp(6)
                    })
                    // Each task's handle keeps its own press position through this closure.
                    var resizeStart = 0f
                    handle.setOnTouchListener { view, event ->
                        when (event.actionMasked) {
                            MotionEvent.ACTION_DOWN -> {
                                resizeStart = event.rawX
                                // This stops the scroll view from taking the horizontal gesture
                                // while the handle is being dragged.
                                view.parent.requestDisallowInterceptTouchEvent(true)
                            }
                            MotionEvent.ACTION_UP -> {
                                view.parent.requestDisallowInterceptTouchEvent(false)
                                // Horizontal drag distance in minutes, snapped to 15-minute steps
                                val step = ((event.rawX - resizeStart) / col * 60 / 15).toInt() * 15
                                if (step == 0) { view.performClick(); open(work) }
                                else {
                                    // The new end stays at least 15 minutes after the start, where
                                    // 22:00 allows it, and no later than 22:00.
                                    val minute = (end.toSecondOfDay() / 60 + step).coerceIn((start.toSecondOfDay() / 60 + 15).coerceAtMost(22 * 60), 22 * 60)
                                    move(work, employee, start.toString(), LocalTime.of(minute / 60, minute % 60).toString())
                                }
                            }
                            MotionEvent.ACTION_CANCEL -> view.parent.requestDisallowInterceptTouchEvent(false)
                        }
                        // Returning true consumes every touch on the handle.
                        true
                    }
                }
                lane.setOnDragListener { view, event ->
                    val work = event.localState as? WorkTask
                    when (event.action) {
                        // Returning false for anything other than a WorkTask tells the system this
                        // lane wants no further events for that drag.
                        DragEvent.ACTION_DRAG_STARTED -> work != null
                        DragEvent.ACTION_DRAG_ENTERED -> { view.alpha = .7f; true }
                        DragEvent.ACTION_DRAG_EXITED, DragEvent.ACTION_DRAG_ENDED -> { view.alpha = 1f; true }
                        DragEvent.ACTION_DROP -> {
                            view.alpha = 1f
                            val originalStart = work?.start
                            val originalEnd = work?.end
                            if (work == null || originalStart == null || originalEnd == null) return@setOnDragListener false
                            val length = (LocalTime.parse(originalEnd).toSecondOfDay() - LocalTime.parse(originalStart).toSecondOfDay()) / 60
                            // With col at 128 px, x = 300 gives 9.375, which becomes 9 steps: 135
                            // + 360 = 495, or 08:15. A 90-minute task is clamped to start no later
                            // than 20:30.
                            val minute = ((event.x / col * 60 / 15).toInt() * 15 + 360).coerceIn(6 * 60, (22 * 60 - length).coerceAtLeast(360))
                            // && binds tighter than ||, so a move within the same person is always
                            // allowed. A different person needs canReassign and a status other
                            // than done or confirmed.
                            if (work.employee == employee || canReassign && work.status !in setOf("done", "confirmed")) {
                                // After the clamp, minute + length passes 22:00 only for tasks
                                // longer than 16 hours, where the upper bound is pinned at 06:00.
                                if (length <= 0 || minute + length > 22 * 60) ui.message("Jam tidak valid", "Sesuaikan jam melalui rincian tugas.")
                                else move(work, employee, LocalTime.of(minute / 60, minute % 60).toString(), LocalTime.of((minute + length) / 60, (minute + length) % 60).toString())
                            } else ui.message("Tidak dapat dipindahkan", "Pindah penerima memerlukan Tugas Pro dan tugas yang belum selesai.")
                            // The drop is reported as handled even when the move is refused.
                            true
                        }
                        else -> true
                    }
                }
                line.addView(lane, LinearLayout.LayoutParams(col * 16, LinearLayout.LayoutParams.WRAP_CONTENT))
                ui.add(body, line, 0, 8)
            }
        }
    }
}
