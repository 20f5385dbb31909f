/*
 * Launches the system video recorder so that it writes into a caller-supplied Uri under duration
 * and size limits, and reports whether recording succeeded.
 */
package id.fenrorel.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContract

class OvertimeVideoCapture : ActivityResultContract<OvertimeVideoCapture.Input, Boolean>() {
    data class Input(val output: Uri, val maxSeconds: Int, val maxBytes: Long)

    /**
     * The read and write grants let the recording app write into the output Uri.
     */
    override fun createIntent(context: Context, input: Input): Intent =
        Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, input.output)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, input.maxSeconds)
            .putExtra(MediaStore.EXTRA_SIZE_LIMIT, input.maxBytes)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

    /**
     * Only the result code counts, because the video is written to the given Uri rather than
     * returned in the intent.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
        resultCode == android.app.Activity.RESULT_OK
}
