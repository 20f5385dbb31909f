/*
 * Final step of a payslip PDF save. It parses the bootstrap reply into a module snapshot. The
 * token must be unchanged and the snapshot must grant payslip_own for the export's company and
 * user. Only then are the bytes written to the chosen Uri.
 */
package id.fenrorel.app

import android.net.Uri
import android.os.SystemClock

internal class SavePdfReplyHandler(private val activity: MainActivity, private val export: MainActivity.PdfExport, private val uri: Uri) : (ApiReply) -> Unit {
        override fun invoke(r: ApiReply) {
            val bootstrap = if (r.success) runCatching { ModuleSnapshot.parse(r.json, export.company, export.user, SystemClock.elapsedRealtime(), 91) }.getOrNull() else null
            if (activity.store.token != export.token || bootstrap == null ||
                !bootstrap.allowsSelf("payslip_own", export.company, export.user, SystemClock.elapsedRealtime())
            ) {
                activity.toastUi("PDF tidak disimpan: akses slip perlu diperbarui.")
                return
            }
            // Any failure is caught by runCatching and reported as unsaved, including a null
            // stream rejected by checkNotNull.
            val saved = runCatching {
                activity.getContentResolver().openOutputStream(uri, "w").use { output ->
                    checkNotNull(output) { "File unavailable" }
                    output.write(export.bytes)
                }
            }.isSuccess
            activity.toastUi(if (saved) "Slip PDF tersimpan" else "PDF belum dapat disimpan")
        }

    }
