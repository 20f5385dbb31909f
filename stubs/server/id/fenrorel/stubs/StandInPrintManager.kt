// Stand-in for the phone's print service, which Robolectric lacks: print() lays the document out and writes it to a file
// at once, as "Save as PDF" would, and keeps the files it wrote. Tests install it with
// @Config(shadows = [StandInPrintManager::class]).
package id.fenrorel.stubs

import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class StandInPrintManager {
    @Implementation
    fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val file = File.createTempFile("printed", ".pdf").apply { deleteOnExit() }
        adapter.onStart()
        adapter.onLayout(null, attributes ?: PrintAttributes.Builder().build(), CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY).use { out ->
                    adapter.onWrite(arrayOf(PageRange.ALL_PAGES), out, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<PageRange>) { printed += file }
                    })
                }
        }, null)
        adapter.onFinish()
        return null
    }

    companion object {
        /** The files printed so far, oldest first. */
        val printed = mutableListOf<File>()
    }
}
