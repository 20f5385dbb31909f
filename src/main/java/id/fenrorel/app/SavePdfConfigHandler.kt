/*
 * Checks a profile reply before a PDF save: only when the stored token, user id and organization
 * id still match the export does it request bootstrap and pass that reply to SavePdfReplyHandler;
 * otherwise it shows a toast.
 */
package id.fenrorel.app

import android.net.Uri

internal class SavePdfConfigHandler(private val activity: MainActivity, private val export: MainActivity.PdfExport, private val uri: Uri) : (ApiReply) -> Unit {
        override fun invoke(r: ApiReply) {
            val me = r.json.optJSONObject("me")
            if (r.success && activity.store.token == export.token &&
                me != null && me.optLong("id") == export.user && me.optJSONObject("org")?.optLong("id") == export.company
            ) activity.api.call("/api/v1/bootstrap") { reply -> SavePdfReplyHandler(activity, export, uri).invoke(reply) }
            else activity.toastUi("PDF tidak disimpan: sesi atau perusahaan berubah.")
        }

    }
