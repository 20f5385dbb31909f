/*
 * Sends an already downloaded PDF receipt to the Android print framework. The bytes must pass
 * KspApi.validPdf and the allowed check before printing starts. allowed is checked again at layout
 * and at write, so a permission change during the dialog fails the job. The adapter writes a
 * private copy of the bytes and zeroes it in onFinish.
 */
package id.fenrorel.app

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import java.io.FileOutputStream

object KspReceipt {
    fun print(
        activity: MainActivity,
        id: Long,
        pdf: ByteArray,
        allowed: () -> Boolean,
        judul: String = "Struk KSP $id",
    ) {
        require(KspApi.validPdf(pdf) && allowed())
        // Because of this copy, later changes to the caller's array do not reach the print job,
        // and zeroing in onFinish leaves the caller's array untouched.
        val bytes = pdf.copyOf()
        val manager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        manager.print(judul, object : PrintDocumentAdapter() {
            override fun onLayout(
                old: PrintAttributes?,
                attributes: PrintAttributes?,
                signal: CancellationSignal,
                callback: LayoutResultCallback,
                extras: Bundle?,
            ) {
                if (signal.isCanceled) {
                    callback.onLayoutCancelled()
                } else if (!allowed()) {
                    callback.onLayoutFailed("Izin berubah. Unduh struk kembali.")
                } else {
                    // When there is no positive id, runs of other characters in the title become
                    // dashes, so "Struk KSP 0" gives "Struk-KSP-0", capped at 80 characters.
                    val file = if (id > 0) "struk-ksp-$id" else judul.replace(Regex("[^A-Za-z0-9._-]+"), "-").take(80)
                    callback.onLayoutFinished(
                        PrintDocumentInfo.Builder("$file.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(),
                        true,
                    )
                }
            }

            override fun onWrite(
                pages: Array<PageRange>,
                destination: ParcelFileDescriptor,
                signal: CancellationSignal,
                callback: WriteResultCallback,
            ) {
                if (signal.isCanceled) {
                    callback.onWriteCancelled()
                } else if (!allowed()) {
                    callback.onWriteFailed("Izin berubah.")
                } else {
                    try {
                        // The whole PDF is written whatever page ranges were requested, and
                        // ALL_PAGES is reported to match.
                        FileOutputStream(destination.fileDescriptor)
                            .use { output -> output.write(bytes) }
                        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    } catch (_: Exception) {
                        callback.onWriteFailed("PDF belum dapat disimpan/dicetak.")
                    }
                }
            }

            // Wipe the copied receipt bytes once printing is done.
            override fun onFinish() {
                bytes.fill(0)
            }
        }, null)
    }
}
