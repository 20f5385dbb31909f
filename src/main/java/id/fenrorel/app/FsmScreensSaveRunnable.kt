/*
 * Runnable that calls runSave with the bitmap, generation, id, detail, draft and ticket id it
 * captured.
 */
package id.fenrorel.app

import android.graphics.Bitmap

internal class FsmScreensSaveRunnable(
    private val screens: FsmScreens, private val bitmap: Bitmap, private val gen: Int, private val id: Long,
    private val detail: FsmDetail, private val draft: FsmBastDraft, private val ticketId: Long?
) : Runnable { override fun run() = screens.runSave(bitmap, gen, id, detail, draft, ticketId) }
