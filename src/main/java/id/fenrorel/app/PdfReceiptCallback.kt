/*
 * Handles the server's PDF reply on the UI thread. It shows an error when no bytes came back, or
 * sends the bytes to printing behind a PdfPrintPermission check.
 */
package id.fenrorel.app

internal class PdfReceiptCallback(
    private val screens: KspScreens,
    private val muat: KspFx.Muat,
    private val id: Long,
    private val judul: String,
    private val permission: String,
) : (id.fenrorel.app.ApiReply, ByteArray?) -> Unit {
    override fun invoke(reply: id.fenrorel.app.ApiReply, bytes: ByteArray?) {
        screens.activity.runOnUiThread {
            screens.busy = false; muat.selesai()
            // The busy flag and loader are reset before this check, so they clear even when the
            // screen is no longer active.
            if (!screens.active()) return@runOnUiThread
            if (bytes == null) return@runOnUiThread screens.error(KspContract.safeError(reply))
            // The bytes are zero-filled once print returns.
            KspReceipt.print(screens.activity, id, bytes, PdfPrintPermission(screens, permission), judul); bytes.fill(0)
            screens.ok("PDF server diterima. Pilih Simpan sebagai PDF atau layanan printer yang tersedia. Bluetooth/perangkat belum diuji.")
        }
    }
}
