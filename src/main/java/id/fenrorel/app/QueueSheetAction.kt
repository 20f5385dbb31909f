package id.fenrorel.app

import android.app.Dialog

// Tutup dialog daftar antrian lalu kirim ulang job.
// Class top-level, capture dialog + screens + job.
internal class QueueSheetAction(
    private val dialog: Dialog,
    private val screens: FsmScreens,
    private val job: FsmJob,
) : () -> Unit {
    override fun invoke() {
        // The dialog is closed before the retry is handed to withQueue.
        dialog.dismiss()
        screens.withQueue(
            QueueSheetRetry(job),
            QueueSheetRetryDone(screens),
        )
    }
}
